package com.galrezo.cordova.plugins.mkEXO.player;

import org.videolan.libvlc.MediaPlayer;

/** Periodically polls playback position and notifies the position callback. */
class VLCPlayerPositionPoll implements Runnable {
    /**
     * The player whose position is polled; set once in the constructor.
     */
    final VLCPlayer this$0;

    public VLCPlayerPositionPoll(VLCPlayer player) {
        this.this$0 = player;
    }

    /**
     * Entry point for PlayerDispatchTask opcode 2, which runs on the VLC thread.
     */
    public static void invokeUpdatePosition(VLCPlayerPositionPoll task) {
        task.updatePosition();
    }

    /**
     * Entry point for PlayerLongDispatchTask opcode 2, which runs on the main handler.
     */
    public static void invokePositionChanged(VLCPlayerPositionPoll task, long position) {
        task.notifyPositionChanged(position);
    }

    /**
     * Checked again on the main thread, because the player may be released after the position was
     * posted.
     */
    private void notifyPositionChanged(long position) {
        if (!VLCPlayer.isReleased(this.this$0) && VLCPlayer.getListener(this.this$0) != null) {
            VLCPlayer.getListener(this.this$0).onPositionChanged(position);
        }
    }

    // Reads the current position and posts it to the main handler; always clears the in-flight flag.
    private void updatePosition() {
        // Every return path reaches the finally block, so a skipped sample still lets the next
        // tick schedule a read.
        try {
            MediaPlayer player = VLCPlayer.getMediaPlayer(this.this$0);
            if (VLCPlayer.isReleased(this.this$0) || player == null || !VLCPlayer.isPositionPollRunning(this.this$0)) {
                return;
            }
            VLCPlayer.invokeSamplePosition(this.this$0, player);
            long position = VLCPlayer.getLastPosition(this.this$0);
            // A negative position is never passed to the listener.
            if (position >= 0L) {
                VLCPlayer.getMainHandler(this.this$0).post(new PlayerLongDispatchTask(this, position, 2));
            }
        } finally {
            VLCPlayer.getPollInFlight(this.this$0).set(false);
        }
    }

    @Override
    public void run() {
        // Once released, without a media player, or with polling stopped, the loop ends and does
        // not reschedule.
        if (VLCPlayer.isReleased(this.this$0) || VLCPlayer.getMediaPlayer(this.this$0) == null || !VLCPlayer.isPositionPollRunning(this.this$0)) {
            return;
        }
        // At most one position read is queued on the VLC thread at a time. A tick that finds one
        // still running skips the read but keeps the 500 ms cycle.
        if (VLCPlayer.getPollInFlight(this.this$0).compareAndSet(false, true)) {
            VLCPlayer.invokeRunOnVlcThread(this.this$0, new PlayerDispatchTask(2, this));
        }
        // Checked again, so a stop during this tick is honoured without one more repost.
        if (VLCPlayer.isPositionPollRunning(this.this$0)) {
            VLCPlayer.getPositionHandler(this.this$0).postDelayed(this, 500L);
        }
    }
}
