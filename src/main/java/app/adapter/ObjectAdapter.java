package app.adapter;

import splash.SplashHolder;

import support.Hex;
import support.LruMap;

import remote.AuthTask;
import remote.Logger;
import remote.RemoteClient;
import remote.RemoteService;

import insets.Insets;
import insets.InsetsImpl;
import insets.InsetsListener;
import insets.ViewHelpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.K_2;
import androidx.lifecycle.Q_2;
import androidx.lifecycle.U_2;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.cast.u_2;

import menu.CascadingPopup;
import menu.MenuCallback;
import menu.MenuEntry;
import menu.MenuInfo;
import menu.MenuModel;
import menu.PresenterCallback;
import menu.SubMenuModel;

import widget.HoverListener;
import widget.ItemClickListener;
import widget.PageListener;
import widget.ToolbarCallback;
import widget.ToolbarMenuListener;

import appbar.ToolbarBridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import task.ActionTask;

import org.apache.cordova.SplashScreenPlugin;
import org.json.JSONException;
import org.json.JSONObject;

import media.ControllerTask;
import media.RequestOptions;

import queue.QueueClient;
import queue.QueueRequest;
import queue.QueueResult;
import queue.RequestListener;

import ui.transition.Transition;

import target.ImageTarget;

import binder.BinderProxy;

import tasks.TaskSource;

import checks.Checks;

import source.SourceData;

import keys.CacheKey;
import keys.KeyProvider;

import events.EventCallback;

import data.DataProvider;

import tracking.TrackerCallback;

import resource.Resource;

import diskcache.DiskCache;
import diskcache.WriteLocks;

import threads.WorkerFactory;

import stream.BufferPool;
import stream.StreamBuffer;

import scheduler.TaskScheduler;

import decoder.StreamDecoder;

import session.RequestInfo;

import layout.ChildParams;

import storage.CacheContext;

import provider.ViewProvider;

import anim.AnimatorCallback;

/**
 * One adapter type serves many callback interfaces; type selects which role this instance plays
 * and value holds the object that role works on. Each method casts value to the type its role
 * expects, so calling a method meant for another role throws ClassCastException.
 */
public class ObjectAdapter implements U_2, EventCallback, DataProvider, PageListener, PresenterCallback, MenuCallback, HoverListener, KeyProvider, InsetsListener, TrackerCallback, Transition, AuthTask
{
    public final int type;

    public final Object value;

    public ObjectAdapter(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public ObjectAdapter(MediaInfo mediaInfo)
    {
        this.type = 23;

        // The options are built before the null check, so a null mediaInfo still reaches the
        // ControllerTask constructor first. startTime starts as NaN and playbackDuration as
        // positive infinity.
        ControllerTask mediaLoadOptions = new ControllerTask(mediaInfo, 0, true, Double.NaN, Double.POSITIVE_INFINITY, 0.0D, null, null);

        if (mediaInfo == null)
            throw new IllegalArgumentException("media cannot be null.");
            
        this.value = mediaLoadOptions;
    }

    public ObjectAdapter(JSONObject jsonObject) throws JSONException
    {
        this.type = 23;

        this.value = new ControllerTask(jsonObject);
    }

    public ObjectAdapter(Context context)
    {
        this.type = 8;

        this.value = new CacheContext(context, false);
    }

    /**
     * Types 9, 13 and 15 get their own containers; every other type gets an ActionTask on the
     * shared scheduler with minutes as its unit.
     */
    public ObjectAdapter(int type)
    {
        this.type = type;
        switch (type) {
          case 9:
            this.value = new LruMap(1000, 0, false);
            break;
          case 13:
            this.value = new BufferPool(500, 0, false);
            break;
          case 15:
            this.value = new LinkedHashSet<>();
            break;
          default:
            TimeUnit expiryUnit = TimeUnit.MINUTES;
            Checks.notNull("timeUnit", expiryUnit);
            this.value = new ActionTask(TaskScheduler.shared, expiryUnit);
        }
    }

    public ObjectAdapter(Initializer[] initializers)
    {
        this.type = 0;

        Checks.notNull("initializers", initializers);
        this.value = initializers;
    }

    public ObjectAdapter(Field field)
    {
        this.type = 29;

        this.value = field;

        // Reflective access is opened once here so later reads and writes through the field skip
        // the access check.
        field.setAccessible(true);
    }

    public ObjectAdapter(WorkerFactory factory)
    {
        this.type = 14;

        // Zero core threads with a SynchronousQueue means no task ever waits in a queue: each
        // submit hands off to an idle worker or starts a new one, up to Integer.MAX_VALUE. Idle
        // workers end after 60 seconds.
        this.value = new ThreadPoolExecutor(0, 2147483647, 60L, TimeUnit.SECONDS, new SynchronousQueue(), factory);
    }

    private final void noopV() {}

    private final void noopW() {}

    private final void noopX() {}

    private final void noopY() {}

    /**
     * Reads two bytes as a big-endian unsigned 16-bit value, e.g. 0x12 then 0x34 gives 0x1234. At
     * end of stream read() returns -1, and the masks turn that into 0xFF00 or 0xFF instead of
     * signalling the end.
     */
    public int readShort() throws IOException
    {
        InputStream buffer = (InputStream)this.value;

        int a = buffer.read();
        int b = buffer.read();

        return a << 8 & 0xFF00 | b & 0xFF;
    }

    public void fadeOut(SplashHolder viewHolder)
    {
        SplashScreenPlugin plugin = (SplashScreenPlugin)this.value;

        ((ViewProvider)viewHolder.provider).getView().animate()
        .alpha(0.0f)
        .setDuration(SplashScreenPlugin.c(plugin))
        .setStartDelay(0L)
        .setInterpolator(new AccelerateInterpolator())
        .setListener(new AnimatorCallback(4, viewHolder))
        .start();
    }

    /**
     * A negative count skips nothing and returns 0. The return value is how many bytes were
     * actually consumed, which is less than byteCount only when the stream ends first.
     */
    public long skipBytes(long byteCount) throws IOException
    {
        if (byteCount < 0) return 0;

        long remainingBytes = byteCount;

        while (remainingBytes > 0) 
        {
            InputStream buffer = (InputStream)this.value;

            long skipped = buffer.skip(remainingBytes);

            // skip() may return 0 without being at the end, so a single read() tells a stalled
            // skip apart from end of stream. A byte read that way counts as one skipped byte.
            if (skipped > 0) 
            {
                remainingBytes -= skipped;
            }
            else if (buffer.read() == -1) {
                break;
            }
            else {
                remainingBytes--;
            }
        }

        return byteCount - remainingBytes;
    }

    @Override
    public String describe()
    {
        switch (this.type) 
        {
            case 4:
                return "";
            case 19:
                return String.valueOf(((SourceData)this.value).value);
            default:
                return ((StreamDecoder)this.value).describe();
        }
    }

    @Override
    public void accept(Object clientObject, Object sourceObject)
    {
        // The service is fetched twice because each transact sends its own parcel, code 18 with
        // the option value and then code 17 empty. The task completes with null only after both
        // calls return.
        com.google.android.gms.common.internal.a_2 client = (RemoteClient)clientObject;

        TaskSource taskCompletionSource = (TaskSource)sourceObject;

        BinderProxy service = (RemoteService)client.r();
        RequestOptions options = (RequestOptions)this.value;
        Parcel data = service.obtainData();
        u_2.d(data, options.setting);
        service.transact(data, 18);

        BinderProxy nextService = (RemoteService)client.r();
        nextService.transact(nextService.obtainData(), 17);

        taskCompletionSource.setResult(null);
    }

    @Override
    public void onMenuClosed(MenuModel menu, boolean allMenusAreClosing)
    {
        // Closing a submenu closes the whole menu tree from its root, not just the submenu.
        if (menu instanceof SubMenuModel)
        {
            SubMenuModel rootMenu = (SubMenuModel)menu;
            rootMenu.parentMenu.getRootMenu().close(false);
        }

        androidx.appcompat.widget.c_2 presenter = (androidx.appcompat.widget.c_2)this.value;

        PresenterCallback callback = presenter.g;
        if (callback != null) callback.onMenuClosed(menu, allMenusAreClosing);
    }

    @Override
    public void cancel()
    {
        int currentType = this.type;
    }

    @Override
    public void scheduleOpen(MenuModel menu, MenuEntry menuPresenter)
    {
        CascadingPopup dialog = (CascadingPopup)this.value;

        Handler handler = dialog.handler;
        // A null token removes every pending open, so only the most recent hover can open a
        // submenu.
        handler.removeCallbacksAndMessages(null);

        int index = 0;
        ArrayList presenters = dialog.shownMenus;

        int size = presenters.size();

        // Linear search for the menu among the menus shown; -1 means it is not shown and nothing
        // is scheduled.
        for (;; index++) 
        {
            if (index >= size) 
            {
                index = -1;
                break;
            }

            if (menu == ((MenuInfo)presenters.get(index)).menu) 
            {
                break;
            }
        }

        if (index == -1) return;

        int nextIndex = index+1;

        MenuInfo next = nextIndex < presenters.size() ? (MenuInfo)presenters.get(nextIndex) : null;

        com.google.android.gms.internal.cast.o_2 openTask = new com.google.android.gms.internal.cast.o_2(this, next, menuPresenter, menu);

        // open the next menu after a short delay
        long uptimeMillis = SystemClock.uptimeMillis();

        // Passing menu as the token lets cancelScheduled remove just this menu's pending open.
        dialog.handler.postAtTime(openTask, menu, uptimeMillis+200L);
    }

    @Override
    public void cancelScheduled(MenuModel menu, MenuEntry menuPresenter)
    {
        CascadingPopup dialog = (CascadingPopup)this.value;

        Handler handler = dialog.handler;
        handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public Object openStream(int id)
    {
        Object data = null;

        // Type 4 wraps a byte array in a fresh stream on each call; every other type hands back
        // the SourceData itself.
        switch (this.type) 
        {
            case 4:
                data = new ByteArrayInputStream((byte[])this.value);
                break;
            default:
                data = (SourceData)this.value;
                break;
        }

        return data;
    }

    @Override
    public void onRequestCompleted(String requestID, long itemID, int statusCode, RequestInfo target, long requestCount, long currentCallbackInterval)
    {
        QueueRequest request = (QueueRequest)this.value;

        Status status = new Status(statusCode, null, null, null);
    
        // setResult throws if the request already has a result. That is logged, and the listeners
        // below are still notified.
        try 
        {
            request.setResult(new QueueResult(status, 2));
        }
        catch (IllegalStateException e)
        {
            Logger logger = QueueClient.LOG;
            Log.e(logger.tag, logger.format("Result already set when calling onRequestCompleted", new Object[0]), e);
        }

        for (RequestListener listener : (CopyOnWriteArrayList<RequestListener>)request.client.listeners)
        {
            listener.onRequestResult(requestID, itemID, statusCode, requestCount, currentCallbackInterval);
        }
    }

    @Override
    public Q_2 h(Class modelClass, Extras creationExtras)
    {
        Q_2 result = null;

        Initializer[] initializers = (Initializer[])this.value;

        // The loop does not stop at the first match, and the result does not depend on which
        // initializer matched. No match leaves result null, which throws.
        for (Initializer initializer : initializers) 
        {
            if (initializer.modelClass.equals(modelClass))
                result = (Q_2)K_2.c.invoke(creationExtras);
        }

        if (result == null)
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());

        return result;
    }

    @Override
    public void noopI(int newPage) {}

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem item)
    {
        ItemClickListener listener = null;

        ActionMenuView actionMenuView = (ActionMenuView)this.value;

        listener = actionMenuView.C;

        boolean result = false;

        if (listener != null) 
        {
            ToolbarMenuListener menuPresenter = (ToolbarMenuListener)listener;

            boolean handled = false;

            Toolbar toolbar = menuPresenter.toolbar;

            // The toolbar's own item handler is asked first; the window callback gets the item
            // only when that handler declines.
            if (toolbar.I.a(item)) 
            {
                handled = true;
            }
            else {
                boolean callbackHandled = false;

                ToolbarCallback toolbarCallback = toolbar.K;
                if (toolbarCallback != null)
                    callbackHandled = ((ToolbarBridge)toolbarCallback).owner.delegate.windowCallback.onMenuItemSelected(0, item);

                if (callbackHandled) 
                    handled = true;
            }

            if (handled) 
                result = true;
        }

        return result;
    }

    @Override
    public Resource decodeStream(int width, int height, Object options) throws IOException
    {
        InputStream is = (InputStream)options;
        StreamBuffer buffered = new StreamBuffer(is, null);

        return ((StreamDecoder)this.value).decode(width, height, buffered);
    }

    @Override
    public boolean apply(Object resourceObject, ImageTarget target)
    {
        boolean animated = false;

        Drawable resource = (Drawable)resourceObject;

        ImageView view = target.view;

        Drawable currentDrawable = view.getDrawable();

        // Cross-fade only when a drawable is already showing. The first image goes to the wrapped
        // transition and reports false, meaning not animated here.
        if (currentDrawable != null)
        {
            TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{currentDrawable, resource});
            drawable.setCrossFadeEnabled(true);
            drawable.startTransition(300);
            view.setImageDrawable(drawable);

            animated = true;
        }
        else
            ((Transition)this.value).apply(resource, target);

        return animated;
    }

    @Override
    public void onMenuChanged(MenuModel menu)
    {
        ActionMenuView actionMenuView = (ActionMenuView)this.value;

        MenuCallback callback = actionMenuView.x;
        if (callback != null) callback.onMenuChanged(menu);
    }

    @Override
    public boolean onMenuOpened(MenuModel subMenu)
    {
        boolean val = false;

        androidx.appcompat.widget.c_2 presenter = (androidx.appcompat.widget.c_2)this.value;
    
        MenuModel menu = presenter.e;
    
        if (subMenu == menu) {
            return false;
        }
    
        ((SubMenuModel)subMenu).item.getClass();
    
        PresenterCallback callback = presenter.g;
        if (callback != null)
            val = callback.onMenuOpened(subMenu);
    
        return val;
    }

    @Override
    public void noopO(int newState) {}

    @Override
    public void noopP()
    {
        int currentType = this.type;
    }

    @Override
    public Insets onApplyWindowInsets(View view, Insets insets)
    {
        CoordinatorLayout layout = (CoordinatorLayout)this.value;

        // Equal insets return early, which avoids a relayout on every repeat dispatch.
        if (!Objects.equals(layout.p, insets)) 
        {
            layout.p = insets;

            int topInset = insets.getTopInset();

            boolean drawStatusBarBackground = topInset > 0;

            layout.q = drawStatusBarBackground;

            boolean willNotDraw = true;

            // The view has to draw when it paints a status-bar background or has its own
            // background; otherwise it skips drawing.
            if (drawStatusBarBackground || layout.getBackground() != null)
                willNotDraw = false;

            layout.setWillNotDraw(willNotDraw);

            InsetsImpl impl = insets.impl;

            if (!impl.isConsumed()) 
            {
                int count = layout.getChildCount();

                for (int index = 0; index < count; ++index) 
                {
                    View child = layout.getChildAt(index);

                    WeakHashMap viewMap = ViewHelpers.viewMap;

                    if (child.getFitsSystemWindows()) 
                    {
                        ChildParams params = (ChildParams)child.getLayoutParams();

                        if (params.behavior != null && impl.isConsumed())
                            break;
                    }
                }
            }
            layout.requestLayout();
        }

        return insets;
    }

    @Override
    public void noopR(int position, float positionOffset) {}

    @Override
    public void onRequestReplaced(String requestID, long oldMediaId, long newMediaId, long currentCallbackInterval)
    {
        QueueRequest request = (QueueRequest)this.value;

        try 
        {
            // 2103 is the status sent both as the request's result and to every listener when a
            // request is replaced.
            Status status = new Status(2103, null, null, null);
            request.setResult(new QueueResult(status, 1));
        }
        catch (IllegalStateException e)
        {
            Logger logger = QueueClient.LOG;
            Log.e(logger.tag, logger.format("Result already set when calling onRequestReplaced", new Object[0]), e);
        }

        for (RequestListener listener : (CopyOnWriteArrayList<RequestListener>)request.client.listeners)
        {
            listener.onRequestResult(requestID, oldMediaId, 2103, newMediaId, currentCallbackInterval);
        }
    }

    public DiskCache createDiskCache()
    {
        File cacheDir = ((CacheContext)this.value).context.getCacheDir();
        File file;
        if (cacheDir == null) {
            file = null;
        } else {
            file = new File(cacheDir, "image_manager_disk_cache");
        }
        if (file == null) {
            return null;
        }
        // mkdirs() is false when the directory already exists, so an existing directory is
        // accepted too. A path that exists as a file gives null.
        if (file.mkdirs() || (file.exists() && file.isDirectory())) {
            DiskCache cache;
            // DiskCache is a process-wide singleton. After the first call, later calls get the
            // first instance even if they pass a different directory.
            synchronized (DiskCache.class) {
                if (DiskCache.instance == null) {
                    ObjectAdapter keyGenerator = new ObjectAdapter(9);
                    WriteLocks writeLocks = new WriteLocks(0);
                    DiskCache created = new DiskCache();
                    // 262144000 bytes is 250 MiB (250 × 1024 × 1024).
                    created.maxSize = 262144000;
                    created.keyGenerator = keyGenerator;
                    created.writeLocks = writeLocks;
                    created.directory = file;
                    DiskCache.instance = created;
                }
                cache = DiskCache.instance;
            }
            return cache;
        }
        return null;
    }

    public ControllerTask validateMediaInfo()
    {
        ControllerTask mediaLoadOptions = (ControllerTask)this.value;

        if (mediaLoadOptions.media == null)
            throw new IllegalArgumentException("media cannot be null.");
        
        // A NaN startTime is allowed, but a negative one is not. preloadTime below must be a real
        // number of at least 0.
        if (!Double.isNaN(mediaLoadOptions.startTime) && mediaLoadOptions.startTime < 0.0D)
            throw new IllegalArgumentException("startTime cannot be negative or NaN.");

        if (Double.isNaN(mediaLoadOptions.playbackDuration))
            throw new IllegalArgumentException("playbackDuration cannot be NaN.");
        
        if (Double.isNaN(mediaLoadOptions.preloadTime) || mediaLoadOptions.preloadTime < 0.0D)
            throw new IllegalArgumentException("preloadTime cannot be negative or Nan.");

        return mediaLoadOptions;
    }

    public String hashKey(CacheKey key)
    {
        String safeKey = null;

        // The lock is held only for the lookup and the insert, so two threads can both hash the
        // same key. Both produce the same string, so the second put only overwrites it.
        synchronized ((LruMap)this.value)
        {
            safeKey = (String)((LinkedHashMap)((LruMap)this.value).map).get(key);
        }

        if (safeKey == null)
        {
            try
            {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDigest(messageDigest);
                // A SHA-256 digest is 32 bytes, which the hex encoding turns into a 64-character
                // key. If hashing throws, safeKey stays null, and null is cached and returned.
                safeKey = Hex.encode(messageDigest.digest());
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }

            LruMap cache = (LruMap)this.value;
            synchronized (cache) 
            {
                ((LruMap)this.value).put(key, safeKey);
            }
        }

        return safeKey;
    }
}
