/*
 * Callback receiving the player's width, height and aspect ratio numerator and denominator.
 */
package media.player;

public interface OnVideoSizeChangedListener {
    void onVideoSizeChanged(MediaPlayer2 mediaPlayer2, int width, int height, int sarNum, int sarDen);
}
