/*
 * Callback for player errors with two integer codes, returning a boolean.
 */
package media.player;

public interface OnErrorListener {
    boolean onError(MediaPlayer2 mediaPlayer2, int what, int extra);
}
