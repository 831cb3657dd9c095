/*
 * A SurfaceView that registers itself as its own holder callback and passes surface creation, size
 * changes and destruction on to a thread-safe list of listeners. Each listener's exceptions are
 * kept from reaching the others. When a desired aspect ratio is set, onMeasure replaces the
 * default measurement with a box of that ratio, either fitted inside or covering the offered
 * space, then scaled by per-axis factors. The setters store the values and request a new layout
 * only when something actually changes. A ratio of zero means no constraint and leaves measurement
 * to SurfaceView.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/** SurfaceView de rendu vidéo, capable d'imposer un rapport d'aspect (ajusté ou rogné). */
public class BaseVideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface SurfaceListener {
        void onSurfaceCreated(Surface surface);
        void onSurfaceSizeChanged(int width, int height);
        void onSurfaceDestroyed();
    }

    /**
     * Copy-on-write, so the surface callbacks can iterate while listeners are added or removed,
     * even from inside a callback.
     */
    private final CopyOnWriteArrayList<SurfaceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * A value of zero or less turns off aspect handling in onMeasure. overX and overY multiply the
     * final measured width and height.
     */
    private float desiredAspect = 0f;
    private boolean cropToDesiredAspect = false;
    private float overX = 1f;
    private float overY = 1f;

    public BaseVideoSurfaceView(Context context) {
        super(context);
        init();
    }

    public BaseVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseVideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        setKeepScreenOn(true);
    }

    public void addSurfaceListener(SurfaceListener listener) {
        // Duplicates are ignored. A listener added after the surface already exists gets
        // onSurfaceCreated at once, because surfaceCreated will not fire again for it. No size
        // change is replayed to it.
        if (!listeners.addIfAbsent(listener)) return;
        Surface surface = getHolder().getSurface();
        if (surface != null && surface.isValid()) listener.onSurfaceCreated(surface);
    }

    public void clearDesiredAspectRatio() {
        // Skips requestLayout when every field is already at its default.
        if (desiredAspect == 0f && !cropToDesiredAspect && overX == 1f && overY == 1f) return;
        desiredAspect = 0f;
        cropToDesiredAspect = false;
        overX = 1f;
        overY = 1f;
        requestLayout();
    }

    public void clearSurfaceListeners() {
        listeners.clear();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (desiredAspect <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio, or with a zero available size on either axis, the standard SurfaceView
        // measurement is used.
        if (availableWidth <= 0 || availableHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float width = availableWidth;
        float height = availableHeight;
        float available = width / height;

        // Example with 1920x1080 offered (ratio 1.78) and a desired 4:3 (1.33). Crop keeps the
        // width and grows the height to 1440, so the view ends up larger than its parent. Fit
        // keeps the height and shrinks the width to 1440, giving 1440x1080.
        if (cropToDesiredAspect) {
            if (available > desiredAspect) {
                height = width / desiredAspect;
            } else {
                width = height * desiredAspect;
            }
        } else {
            if (available > desiredAspect) {
                width = height * desiredAspect;
            } else {
                height = width / desiredAspect;
            }
        }

        // Scale factors are applied last and rounded up, so with overX 1.5 the fitted width of
        // 1440 becomes 2160.
        int measuredWidth = (int) Math.ceil(width * overX);
        int measuredHeight = (int) Math.ceil(height * overY);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void removeSurfaceListener(SurfaceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        if (surface == null || !surface.isValid()) return;
        // Each listener is called inside its own try, so one throwing listener cannot stop the
        // rest. A null or invalid surface is not reported at all.
        for (SurfaceListener listener : listeners) {
            try {
                listener.onSurfaceCreated(surface);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Zero-sized changes are dropped.
        if (width <= 0 || height <= 0) return;
        for (SurfaceListener listener : listeners) {
            try {
                listener.onSurfaceSizeChanged(width, height);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        for (SurfaceListener listener : listeners) {
            try {
                listener.onSurfaceDestroyed();
            } catch (Throwable ignored) {
            }
        }
    }

    public void setDesiredAspectRatio(float ratio) {
        setVideoAspect(ratio, 1f, 1f, false);
    }

    public void setDesiredAspectRatioToFill(float ratio) {
        setVideoAspect(ratio, 1f, 1f, true);
    }

    public void setVideoAspect(float ratio, float widthScale, float heightScale, boolean cropToDesired) {
        if (ratio <= 0f) {
            clearDesiredAspectRatio();
            return;
        }

        // A non-positive scale falls back to 1.
        float nextOverX = widthScale > 0f ? widthScale : 1f;
        float nextOverY = heightScale > 0f ? heightScale : 1f;
        // Values within 0.0001 of the current ones count as unchanged and trigger no relayout.
        if (Math.abs(desiredAspect - ratio) < 0.0001f
                && cropToDesiredAspect == cropToDesired
                && Math.abs(overX - nextOverX) < 0.0001f
                && Math.abs(overY - nextOverY) < 0.0001f) {
            return;
        }

        desiredAspect = ratio;
        cropToDesiredAspect = cropToDesired;
        overX = nextOverX;
        overY = nextOverY;
        requestLayout();
    }
}
