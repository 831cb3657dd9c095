/*
 * Callback for player info events with two integer codes, returning a boolean.
 */
package media.player;

public interface OnInfoListener {
    boolean onInfo(MediaPlayer2 mediaPlayer2, int what, int extra);
}
