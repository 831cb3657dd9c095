/*
 * Callback receiving the player and an integer buffering percent.
 */
package media.player;

public interface OnBufferingUpdateListener {
    void onBufferingUpdate(MediaPlayer2 mediaPlayer2, int percent);
}
