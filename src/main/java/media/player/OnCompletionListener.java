/*
 * Callback receiving the player when playback completes.
 */
package media.player;

public interface OnCompletionListener {
    void onCompletion(MediaPlayer2 mediaPlayer2);
}
