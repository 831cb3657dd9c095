/*
 * Callback receiving the player once a seek has finished.
 */
package media.player;

public interface OnSeekCompleteListener {
    void onSeekComplete(MediaPlayer2 mediaPlayer2);
}
