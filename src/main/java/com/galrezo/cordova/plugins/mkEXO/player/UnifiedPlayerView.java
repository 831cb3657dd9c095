/*
 * Builds a black FrameLayout with three stacked children: the video BaseVideoSurfaceView, a
 * translucent SurfaceView for VLC subtitles that starts hidden, and a Media3 SubtitleView on top.
 * onLayout first lets FrameLayout place the children. It then recentres the video surface in the
 * padded area at its measured size and gives the VLC subtitle surface the same rectangle, so
 * subtitles drawn there line up with the video.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.ui.SubtitleView;

import java.util.Collections;

/** Conteneur de rendu vidéo : SurfaceView centré + SubtitleView superposée. */
public class UnifiedPlayerView extends FrameLayout {

    private final BaseVideoSurfaceView surfaceView;
    private final SurfaceView vlcSubtitleSurface;
    private final SubtitleView subtitleView;

    public UnifiedPlayerView(Context context) {
        this(context, null);
    }

    public UnifiedPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.BLACK);

        LayoutParams matchParent = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        matchParent.gravity = Gravity.CENTER;

        surfaceView = new BaseVideoSurfaceView(context);
        addView(surfaceView, matchParent);

        LayoutParams overlayParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        vlcSubtitleSurface = new SurfaceView(context);
        vlcSubtitleSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Media-overlay ordering composes this surface above the video surface.
        vlcSubtitleSurface.setZOrderMediaOverlay(true);
        vlcSubtitleSurface.setVisibility(View.GONE);
        addView(vlcSubtitleSurface, overlayParams);

        subtitleView = new SubtitleView(context);
        // Starts with no cues, so nothing is shown until a backend supplies some.
        subtitleView.setCues(Collections.emptyList());
        addView(subtitleView, overlayParams);
    }

    public BaseVideoSurfaceView getVideoSurfaceView() {
        return surfaceView;
    }

    public SurfaceView getVlcSubtitleSurface() {
        return vlcSubtitleSurface;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int surfaceWidth = surfaceView.getMeasuredWidth();
        int surfaceHeight = surfaceView.getMeasuredHeight();
        // Centring uses the measured size, which can exceed the inner area when the video view
        // crops. A height of 1440 in a 1080 inner height gives a top of -180, spilling 180 pixels
        // past each edge.
        int surfaceLeft = getPaddingLeft() + (innerWidth - surfaceWidth) / 2;
        int surfaceTop = getPaddingTop() + (innerHeight - surfaceHeight) / 2;

        surfaceView.layout(
                surfaceLeft,
                surfaceTop,
                surfaceLeft + surfaceWidth,
                surfaceTop + surfaceHeight
        );
        // The VLC subtitle surface is forced onto the video rectangle rather than the full-parent
        // size it was measured with.
        vlcSubtitleSurface.layout(
                surfaceLeft,
                surfaceTop,
                surfaceLeft + surfaceWidth,
                surfaceTop + surfaceHeight
        );
    }
}
