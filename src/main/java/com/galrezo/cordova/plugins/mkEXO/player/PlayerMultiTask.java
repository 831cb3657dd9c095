/*
 * Dispatches two-object calls for the MPV, Media3 and VLC players from one Runnable type. Both the
 * target and the argument are stored as Object. Each branch casts them to the types its static
 * method needs, so the opcode and both objects must agree when the task is created. A mismatch
 * surfaces as a ClassCastException only when run executes.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.media3.common.VideoSize;
import androidx.media3.ui.SubtitleView;


import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;

import java.util.concurrent.CountDownLatch;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public final class PlayerMultiTask implements Runnable {
    public final int opcode;
    public final Object target;
    public final Object argument;

    public PlayerMultiTask(Object target, int opcode, Object argument) {
        this.opcode = opcode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The default is listed first but matches only opcodes without their own label: 13 and
        // above, or negatives. It treats the argument as a Throwable for the VLC media error path.
        // Arrow cases never fall through, so label order does not matter.
        switch(this.opcode) {
            default -> VLCPlayer.invokeMediaError((VLCPlayer)this.target, (Throwable)this.argument);
            case 1 -> Media3Player.dispatchVideoSizeChanged((Media3Player)this.target, (VideoSize)this.argument);
            // Opcode 10 targets the native VLC MediaPlayer and LibVLC objects directly rather than
            // a VLCPlayer wrapper.
            case 10 -> VLCPlayer.invokeNativeRelease((MediaPlayer)this.target, (LibVLC)this.argument);
            // Here the target is a VLCPlayerAction rather than a player, and the CountDownLatch is
            // handed to runWithLatch together with it.
            case 11 -> VLCPlayer.runWithLatch((VLCPlayerAction)this.target, (CountDownLatch)this.argument);
            case 12 -> VLCPlayer.invokeSetSubtitleSurface((VLCPlayer)this.target, (SurfaceView)this.argument);
            case 2 -> Media3Player.dispatchPlayerError((Media3Player)this.target, (String)this.argument);
            // VLCPlayerSubtitleCallbacks.surfaceCreated posts this opcode to the VLC thread,
            // passing itself and the subtitle SurfaceView.
            case 3 -> VLCPlayerSubtitleCallbacks.invokeAttachSurface((VLCPlayerSubtitleCallbacks)this.target, (SurfaceView)this.argument);
            // For opcode 4 the target is a plain String of subtitle text, not a player.
            case 4 -> MPVPlayer.applySubtitleText((String)this.target, (SubtitleView)this.argument);
            case 5 -> MPVPlayer.runNotifyPrepared((MPVPlayer)this.target, (PlaybackInfo)this.argument);
            case 6 -> MPVPlayer.runRelease((MPVPlayer)this.target, (CountDownLatch)this.argument);
            case 7 -> Media3Player.dispatchError((Media3Player)this.target, (String)this.argument);
            case 8 -> Media3Player.dispatchPrepared((Media3Player)this.target, (PlaybackInfo)this.argument);
            case 9 -> VLCPlayer.invokeAddExternalSubtitle((VLCPlayer)this.target, (Uri)this.argument);
            case 0 -> MPVPlayer.runSurfaceCreated((MPVPlayer)this.target, (Surface)this.argument);
        }
    }
}
