package app.tasks;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.BackgroundThreadStateHandler;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.galrezo.cordova.plugins.mkEXO.LayoutProvider;
import com.galrezo.cordova.plugins.mkEXO.Plugin;
import com.galrezo.cordova.plugins.mkEXO.cordova.StreamProxy;
import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

import java.net.Socket;
import java.util.Random;

import org.apache.cordova.CallbackContext;

import app.adapter.ObjectAdapter;
import app.callback.TypefaceCallback;
import app.checks.NullChecks;
import app.compat.SplashScreenViewProvider;
import app.profile.HandlerFactory;
import app.profile.ProfileInstallTask;
import app.queue.TaskQueue;
import app.splash.SplashViewHolder;
import app.state.StateUpdate;

public final class PairRunnable implements Runnable {

    /**
     * Runs one deferred action that takes a target and an argument, chosen by kind. Both objects
     * must have the runtime types that the kind casts them to.
     */
    @Override
    public final void run() {
        switch (kind) {
		case 0:
		 SphericalGLSurfaceView.b((SphericalGLSurfaceView) target, (SurfaceTexture) argument);
                 return;
            case 1:
                final SplashScreenViewProvider provider = (SplashScreenViewProvider) target;
                NullChecks.checkParameter("$splashScreenViewProvider", provider);
                final ObjectAdapter objectAdapter = (ObjectAdapter) argument;
                NullChecks.checkParameter("$finalListener", objectAdapter);
                ((SplashViewHolder) provider.viewHolder).getView().bringToFront();
                objectAdapter.accept(provider);
                return;
            case 2:
            final ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
            profileInstallerInitializer.getClass();
            // From API 28 a handler comes from HandlerFactory; older releases use a plain
            // main-looper Handler.
            final Handler handler = (Build.VERSION.SDK_INT >= 28) ? HandlerFactory.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
            final Context context = (Context) this.argument;
            // Math.max(1000, 1) is always 1000, so the delay falls between 5000 and 5999 ms.
            final int n = 5000 + new Random().nextInt(Math.max(1000, 1));
            handler.postDelayed(new ProfileInstallTask(context, 0), n);
            return;
            case 3:
            		LayoutProvider.a((View) target, (Activity) argument);
			return;
            case 4:
            		Plugin.c((String) target, (CallbackContext) argument);
			return;
            case 5:
            		StreamProxy.c((StreamProxy) target, (Socket) argument);
			return;
            case 6:
            		mkPlayer.B((mkPlayer) target, (String) argument);
			return;
            case 7:
            		mkPlayer.q0((mkPlayer) target, (Uri) argument);
			return;
            case 8:
            		final Runnable runnable = (Runnable) argument;
			final TaskQueue guard = (TaskQueue) target;
			guard.getClass();
			// scheduleNext() is in a finally block so the queue keeps advancing even if this task
			// throws. The exception still propagates after that.
			try {
			    runnable.run();
			} finally {
			    guard.scheduleNext();
			}
			return;
            case 9:
            		final ConditionVariable conditionVariable = (ConditionVariable) argument;
			AudioManagerCompat.a((Context) target, conditionVariable);
			return;
            case 10:
            		BackgroundThreadStateHandler.a((BackgroundThreadStateHandler) target, (StateUpdate) argument);
			return;
            case 11:
            		NetworkTypeObserver.a((NetworkTypeObserver) target, (Context) argument);
			return;
            case 12:
            		MediaMetricsListener.d((MediaMetricsListener) target, (TrackChangeEvent) argument);
			return;
            case 13:
            		MediaMetricsListener.c((MediaMetricsListener) target, (NetworkEvent) argument);
			return;
            case 14:
            		MediaMetricsListener.a((MediaMetricsListener) target, (PlaybackErrorEvent) argument);
			return;
            case 15:
            		MediaMetricsListener.b((MediaMetricsListener) target, (PlaybackMetrics) argument);
			return;
            case 16:
            		MediaMetricsListener.e((MediaMetricsListener) target, (PlaybackStateEvent) argument);
			return;
            case 17:
            		AudioRendererEventListener.EventDispatcher.m((AudioRendererEventListener.EventDispatcher) target, (String) argument);
			return;
            case 18:
            		DefaultAudioSink.a((AudioSink.Listener) target, (AudioSink.AudioTrackConfig) argument);
			return;
            case 19:
            		final int serviceState = JobInfoSchedulerService.c;
			((JobInfoSchedulerService) target).jobFinished((JobParameters) argument, false);
			return;
            case 20:
            		MediaSourceEventListener.EventDispatcher.a((Consumer) target, (MediaSourceEventListener) argument);
			return;
            default:
            		((TypefaceCallback) target).deliver((Typeface) argument);
			return;
        }
    }

    public final Object target;
    public final Object argument;
    public final int kind;

	/**
	 * kind is the second constructor argument, between target and argument, unlike
	 * SwitchRunnable's (kind, target) order.
	 */
	public PairRunnable(Object target, int kind, Object argument) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}
}
