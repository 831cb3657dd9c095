/*
 * Wraps one of twenty-four argument-free VLCPlayer operations as a Runnable. The opcode stored at
 * construction decides which static VLCPlayer method receives the player. The set covers surface
 * attach and detach, play and pause, track selection and refresh, prepared and playback-state
 * notifications, and release. Callers choose the thread by where they post the instance.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

public final class VLCPlayerAction implements Runnable {
    public final int opcode;
    public final VLCPlayer player;

    public VLCPlayerAction(VLCPlayer player, int opcode) {
        this.opcode = opcode;
        this.player = player;
    }

    @Override
    public final void run() {
        // This is a classic switch, so every case relies on its break. Dropping one would also run
        // the next case's operation right after its own.
        switch(this.opcode) {
            case 0:
                VLCPlayer.invokeCodecInfoChangedOnMain(this.player);
                break;
            case 1:
                VLCPlayer.invokeStopPositionPoll(this.player);
                break;
            case 2:
                VLCPlayer.invokeReattachVoutTask(this.player);
                break;
            case 3:
                VLCPlayer.invokeRefreshTracksAndTimes(this.player);
                break;
            case 4:
                VLCPlayer.invokeDetachSurface(this.player);
                break;
            case 5:
                VLCPlayer.invokePlay(this.player);
                break;
            case 6:
                VLCPlayer.invokeNotifyTracksChanged(this.player);
                break;
            case 7:
                VLCPlayer.invokeAttachSurface(this.player);
                break;
            case 8:
                VLCPlayer.invokeAttachSurfaceDeferred(this.player);
                break;
            case 9:
                VLCPlayer.invokeDisableSubtitles(this.player);
                break;
            case 10:
                VLCPlayer.invokeDisableAudio(this.player);
                break;
            case 11:
                VLCPlayer.invokeAutoSelectAudio(this.player);
                break;
            case 12:
                VLCPlayer.invokePause(this.player);
                break;
            case 13:
                VLCPlayer.invokeNotifyPrepared(this.player);
                break;
            case 14:
                VLCPlayer.invokePlaybackStarted(this.player);
                break;
            case 15:
                VLCPlayer.invokePlaybackPaused(this.player);
                break;
            case 16:
                VLCPlayer.invokePrepareCheckTracks(this.player);
                break;
            case 17:
                VLCPlayer.invokePlaybackStopped(this.player);
                break;
            case 18:
                VLCPlayer.invokePlaybackEnded(this.player);
                break;
            case 19:
                VLCPlayer.invokeTracksAndCodecRefresh(this.player);
                break;
            case 20:
                VLCPlayer.invokeReleaseNativePlayer(this.player);
                break;
            case 21:
                VLCPlayer.invokeAutoSelectSubtitles(this.player);
                break;
            case 22:
                VLCPlayer.invokeNotifyPreparedLate(this.player);
                break;
            // Opcode 23, and any value outside 0 to 22, schedules the prepared check.
            default:
                VLCPlayer.invokeSchedulePreparedCheck(this.player);
        }

    }
}
