/*
 * Defines a media player contract: set a data source, which may throw IOException, prepare it
 * asynchronously, then start, pause, stop, seek, reset or release it. Output goes to a Surface or
 * SurfaceHolder. Each event has its own listener setter, and every listener interface takes the
 * player as its first argument.
 */
package media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public interface MediaPlayer2 {
    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    void pause();

    void prepareAsync();

    void release();

    void reset();

    void seekTo(long position);

    void setDataSource(Context context, Uri uri, Map map) throws IOException;

    void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener);

    void setOnCompletionListener(OnCompletionListener onCompletionListener);

    void setOnErrorListener(OnErrorListener onErrorListener);

    void setOnInfoListener(OnInfoListener onInfoListener);

    void setOnPreparedListener(OnPreparedListener onPreparedListener);

    void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener onVideoSizeChangedListener);

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder surfaceHolder);

    void start();

    void stop();
}
