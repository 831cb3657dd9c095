package app.tasks;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.k_2;
import androidx.activity.l_2;
import androidx.emoji2.text.o_2;
import androidx.fragment.app.E_2;
import androidx.lifecycle.F_2;
import androidx.lifecycle.m;
import androidx.lifecycle.v_2;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.hls.HlsSampleStreamWrapper;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.galrezo.cordova.plugins.mkEXO.cordova.StreamProxy;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import org.apache.cordova.SplashScreenPlugin;

import app.checks.NullChecks;
import app.compat.TypefaceFactory;
import app.drag.DragHelper;
import app.emoji.MetadataRepo;
import app.execution.TaskExecutor;
import app.fonts.FontInfo;
import app.io.FileMapping;
import app.jobs.IndexedTask;
import app.loading.LoadCallback;
import app.metadata.MetadataReader;
import app.recreate.ActivityRecreator;
import app.recreate.RecreateCallbacks;
import app.registry.SystemServices;
import app.runnables.TaggedRunnable;
import app.scheduling.Scheduler;
import app.sheets.SettleTracker;
import app.tracing.Tracing;
import app.widget.PositionTracker;
import app.widget.Refreshable;
import app.widget.UpdateCallback;

/**
 * Runs one of many small deferred actions, chosen by kind, so a single Runnable class can serve
 * many posting sites. The target's runtime type must match what its kind casts to, or run() throws
 * ClassCastException.
 */
public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public SwitchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                 SphericalGLSurfaceView.a((SphericalGLSurfaceView) this.target);
                 return;
            case 1:
                 ((Refreshable) this.target).refresh();
                 return;
            case 2:
                 ((PositionTracker) this.target).position = -1;
                 return;
            case 3:
                 ((UpdateCallback) this.target).onUpdate();
                 return;
            case 4:
                 ((E_2) this.target).invalidateMenu();
                 return;
            case 5: {
                 final k_2 holder = (k_2) this.target;
                 // Clearing the field only after a successful run means a pending runnable that
                 // throws stays set and will run again on the next call.
                 final Runnable pending = holder.d;
                 if (pending != null) {
                     pending.run();
                     holder.d = null;
                 }
                 return;
            }
            case 6:
                 l_2.a((l_2) this.target);
                 return;
            case 7: {
                final o_2 loader = (o_2) this.target;
                final Object lock = loader.d;
                // If no callback is registered at start, the load is skipped entirely and b() is
                // not called.
                synchronized (lock) {
                    if (loader.h == null) {
                        return;
                    }
                }
                Throwable failure;
                try {
                    final FontInfo font = loader.c();
                    final int status = font.resultCode;
                    if (status == 2) {
                        // Only takes and releases the lock; the load still fails below.
                        synchronized (lock) {
                        }
                    }
                    // Any non-zero result code, including 2, fails the load through the catch
                    // below, so the callback gets onFailed with this message.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    final MetadataRepo repo;
                    try {
                        int i = Tracing.mode;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        final Typeface typeface = TypefaceFactory.instance.createTypeface(loader.a, new FontInfo[] { font }, 0);
                        final MappedByteBuffer buffer = FileMapping.map(loader.a, font.uri);
                        // Both the typeface and the mapped buffer are required; either one being
                        // null ends in onFailed.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        // The nested finally blocks keep the two beginSection calls balanced by
                        // two endSection calls, even when metadata parsing throws.
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new MetadataRepo(typeface, MetadataReader.read(buffer));
                        } finally {
                            int k = Tracing.mode;
                            Trace.endSection();
                        }
                    } finally {
                        int l = Tracing.mode;
                        Trace.endSection();
                    }
                    // The callback is read again under the lock, because it may have been cleared
                    // while the font was loading; a cleared callback drops the result.
                    synchronized (lock) {
                        final LoadCallback callback = loader.h;
                        if (callback != null) {
                            callback.onLoaded(repo);
                        }
                    }
                    // b() runs on both the success path and the failure path, after the callback
                    // has been notified.
                    loader.b();
                    return;
                } catch (Throwable t) {
                    failure = t;
                }
                synchronized (lock) {
                    final LoadCallback callback = loader.h;
                    if (callback != null) {
                        callback.onFailed(failure);
                    }
                }
                loader.b();
                return;
            }
            case 8: {
                final F_2 owner = (F_2) this.target;
                NullChecks.checkParameter("this$0", owner);
                final int count = owner.d;
                final v_2 registry = owner.h;
                // The pause event is sent only when the count in d is zero. The stop event also
                // needs c to be zero and e to be set, so a stop always follows a pause in the same
                // or an earlier run.
                if (count == 0) {
                    owner.e = true;
                    registry.e(m.ON_PAUSE);
                }
                if (owner.c == 0 && owner.e) {
                    registry.e(m.ON_STOP);
                    owner.f = true;
                }
                return;
            }
            case 9:
            		StreamProxy.a((StreamProxy) this.target);
			return;
            case 10:
            		((CarouselLayoutManager) this.target).C0();
			return;
            case 11: {
            		final View view2 = (View) this.target;
			// Flag 1 is InputMethodManager.SHOW_IMPLICIT.
			SystemServices.get(view2.getContext(), InputMethodManager.class).showSoftInput(view2, 1);
			return;
            }
            case 12:
            		DefaultAnalyticsCollector.N((DefaultAnalyticsCollector) this.target);
			return;
            case 13:
            		SplashScreenPlugin.b((SplashScreenPlugin) this.target);
			return;
            case 14:
            		DefaultAudioSink.b((DefaultAudioSink) this.target);
			return;
            case 15: {
            		final Scheduler scheduler = (Scheduler) this.target;
			scheduler.getClass();
			final IndexedTask task = new IndexedTask(11, scheduler);
			((TaskExecutor) scheduler.executor).execute(task);
			return;
            }
            case 16:
            		((HlsSampleStreamWrapper.Callback) this.target).onPrepared();
			return;
            case 17: {
            		final SettleTracker tracker = (SettleTracker) this.target;
			tracker.pending = false;
			final SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) tracker.behavior;
			final DragHelper dragHelper = sideSheetBehavior.i;
			// While the drag helper is still settling, this task is rescheduled for the same
			// target state. Only once settling ends, and only if the state is still 2, is the
			// final state applied.
			if (dragHelper != null && dragHelper.continueSettling()) {
			    tracker.schedule(tracker.targetState);
			} else if (sideSheetBehavior.h == 2) {
			    sideSheetBehavior.r(tracker.targetState);
			}
			return;
            }
            case 18:
            		((HandlerThread) this.target).quit();
			return;
            case 19:
            		((com.google.android.material.textfield.b_2) this.target).t(true);
			return;
            case 20: {
            		final com.google.android.material.textfield.d_2 dropdown = (com.google.android.material.textfield.d_2) this.target;
			final boolean showing = dropdown.h.isPopupShowing();
			// The popup's current visibility is read once, then used both for t() and for m, so
			// the two always agree.
			dropdown.t(showing);
			dropdown.m = showing;
			return;
            }
            case 21:
            		((TextInputLayout) this.target).f_2.requestLayout();
			return;
            case 22:
            		SsMediaSource.a((SsMediaSource) this.target);
			return;
            default: {
            		final Activity activity = (Activity) this.target;
			// A finishing activity is left alone, since recreating it would be pointless.
			if (!activity.isFinishing()) {
			    final int sdkInt = Build.VERSION.SDK_INT;
			    // From API 28, plain recreate() is used. The reflective path below only applies to
			    // older releases.
			    if (sdkInt >= 28) {
			        // Reading the field initializes ActivityRecreator.
			        final Class threadClass = ActivityRecreator.activityThreadClass;
			        activity.recreate();
			    } else {
			        final Class threadClass = ActivityRecreator.activityThreadClass;
			        // On API 26 and 27, the relaunch method is invoked directly instead of
			        // recreate(), so that path needs it to be present. Every pre-28 path also
			        // needs one of the two stop methods.
			        final boolean needsRelaunch = sdkInt == 26 || sdkInt == 27;
			        final Method relaunch = ActivityRecreator.relaunchMethod;
			        if ((!needsRelaunch || relaunch != null) && (ActivityRecreator.stopMethod != null || ActivityRecreator.stopMethodLegacy != null)) {
			            try {
			                final Object token = ActivityRecreator.tokenField.get(activity);
			                if (token != null) {
			                    final Object activityThread = ActivityRecreator.mainThreadField.get(activity);
			                    if (activityThread != null) {
			                        final Application application = activity.getApplication();
			                        final RecreateCallbacks callbacks = new RecreateCallbacks(activity);
			                        // The callbacks are registered before the relaunch and
			                        // unregistered by the posted task with kind 16. Because that
			                        // task sits in a finally block, it is posted even if the
			                        // relaunch throws.
			                        application.registerActivityLifecycleCallbacks(callbacks);
			                        final Handler handler = ActivityRecreator.mainHandler;
			                        handler.post(new TaggedRunnable(callbacks, 15, token));
			                        try {
			                            if (needsRelaunch) {
			                                final Integer zero = 0;
			                                final Boolean falseValue = Boolean.FALSE;
			                                relaunch.invoke(activityThread, token, null, null, zero, falseValue, null, null, falseValue, falseValue);
			                            }
			                            else {
			                                activity.recreate();
			                            }
			                        }
			                        finally {
			                            handler.post(new TaggedRunnable(application, 16, callbacks));
			                        }
			                        // A return only happens after a successful reflective
			                        // relaunch. A missing token, a missing thread or any exception
			                        // falls through to a plain recreate().
			                        return;
			                    }
			                }
			            }
			            catch (Throwable t) {
			                // Falls back to a plain recreate below.
			            }
			        }
			        activity.recreate();
			    }
			}
			return;
            }
        }
    }
}
