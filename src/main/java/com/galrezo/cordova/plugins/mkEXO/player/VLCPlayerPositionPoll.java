/*
 * Self-rescheduling poll that runs on the position handler every 500 ms while the player's poll
 * flag is set. Each tick queues at most one sample on the VLC thread, guarded by the shared
 * in-flight flag. The sample reads the last position and posts it to the main handler, where the
 * listener is notified. The loop stops for good once a tick finds the player released, the media
 * player null or the poll flag cleared.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import org.videolan.libvlc.MediaPlayer;

/** Periodically polls playback position and notifies the position callback. */
class VLCPlayerPositionPoll implements Runnable {
    final VLCPlayer player;

    public VLCPlayerPositionPoll(VLCPlayer player) {
        this.player = player;
    }

    public static void invokeUpdatePosition(VLCPlayerPositionPoll task) {
        task.updatePosition();
    }

    public static void invokePositionChanged(VLCPlayerPositionPoll task, long position) {
        task.notifyPositionChanged(position);
    }

    private void notifyPositionChanged(long position) {
        // This check runs on the main handler after a delay, so the player may have been released
        // or its listener cleared since the position was sampled.
        if (!VLCPlayer.isReleased(this.player) && VLCPlayer.getListener(this.player) != null) {
            VLCPlayer.getListener(this.player).onPositionChanged(position);
        }
    }

    // Reads the current position and posts it to the main handler; always clears the in-flight flag.
    private void updatePosition() {
        try {
            MediaPlayer mediaPlayer = VLCPlayer.getMediaPlayer(this.player);
            // The state is checked again because it can change between queueing and running on the
            // VLC thread. Returning here still runs the finally block, so the flag is cleared.
            if (VLCPlayer.isReleased(this.player) || mediaPlayer == null || !VLCPlayer.isPositionPollRunning(this.player)) {
                return;
            }
            VLCPlayer.invokeSamplePosition(this.player, mediaPlayer);
            long position = VLCPlayer.getLastPosition(this.player);
            // A negative position is not posted. For example, a sampled value of -1 leaves the
            // listener untouched for this tick.
            if (position >= 0L) {
                // Opcode 2 routes the position back to this poll's notifyPositionChanged on the
                // main handler.
                VLCPlayer.getMainHandler(this.player).post(new PlayerLongDispatchTask(this, position, 2));
            }
        } finally {
            VLCPlayer.getPollInFlight(this.player).set(false);
        }
    }

    @Override
    public void run() {
        // Returning here also skips the reschedule below, which ends the loop. A new run must be
        // posted to restart polling.
        if (VLCPlayer.isReleased(this.player) || VLCPlayer.getMediaPlayer(this.player) == null || !VLCPlayer.isPositionPollRunning(this.player)) {
            return;
        }
        // Only a tick that flips the flag from false to true queues a sample. If the previous
        // sample has not finished, this tick skips sampling but still reschedules.
        if (VLCPlayer.getPollInFlight(this.player).compareAndSet(false, true)) {
            VLCPlayer.invokeRunOnVlcThread(this.player, new PlayerDispatchTask(2, this));
        }
        // The flag is read again because it may have been cleared while the sample was being
        // queued.
        if (VLCPlayer.isPositionPollRunning(this.player)) {
            VLCPlayer.getPositionHandler(this.player).postDelayed(this, 500L);
        }
    }
}
