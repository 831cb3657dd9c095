/*
 * Callback receiving the player once preparation has finished.
 */
package media.player;

public interface OnPreparedListener {
    void onPrepared(MediaPlayer2 mediaPlayer2);
}
