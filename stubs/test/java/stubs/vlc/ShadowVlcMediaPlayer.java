/*
 * Stand-in for the native side of libVLC's MediaPlayer (served Java layer, native engine not loadable
 * here). Playing a media opens it on the engine's thread (MediaProbe) and sends the events a player
 * sends: Opening, then ESAdded for each track the media has, Buffering 100 %, Playing, LengthChanged
 * when the length is known; then Paused, Stopped or EndReached as asked or when the end comes. Time
 * runs on the device clock (SystemClock) while playing; the end of a media of known length is timed
 * on the main looper. Nothing is decoded: there is no picture or sound, so a media has only the
 * tracks its container names and added subtitle slaves.
 */
package stubs.vlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.AWindow;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowVlcMediaPlayer extends ShadowVLCObject {

    private enum State { IDLE, OPENING, PLAYING, PAUSED, ENDED, ERROR }

    /** libVLC's slave type for subtitles (IMedia.Slave.Type.Subtitle). */
    private static final int SLAVE_SUBTITLE = 0;
    private static final int NO_TRACK = -1;

    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable endOfMedia = this::reachEnd;

    private ShadowLibVLC libVlc;
    private ShadowVlcMedia media;
    private State state = State.IDLE;
    /** Counts the openings, so an opening overtaken by stop or a new play drops its result. */
    private long generation;
    /** The opened media, while there is an input. */
    private MediaProbe input;
    private long timeAtMark;
    private long markAt;
    private int audioTrack = NO_TRACK;
    private int spuTrack = NO_TRACK;
    private final List<Integer> subtitleSlaves = new ArrayList<>();

    @Implementation
    protected void nativeNewFromLibVlc(ILibVLC libVlc, AWindow window) {
        // The window argument is ignored, so no video output is attached, whereas libVLC's player
        // renders video into the AWindow it is given.
        this.libVlc = Shadow.extract(libVlc);
    }

    @Implementation
    protected void nativeSetMedia(IMedia media) {
        synchronized (this) {
            endInput();
            this.media = media == null ? null : Shadow.extract(media);
            subtitleSlaves.clear();
        }
        dispatch(MediaPlayer.Event.MediaChanged, 0, 0, 0f, null);
    }

    @Implementation
    protected void nativePlay() {
        ShadowVlcMedia opening;
        long openingGeneration;
        synchronized (this) {
            if (state == State.PAUSED) {
                resumeLocked();
                opening = null;
                openingGeneration = 0;
            } else if (state == State.PLAYING || state == State.OPENING || media == null) {
                return;
            } else {
                endInput();
                state = State.OPENING;
                opening = media;
                openingGeneration = ++generation;
            }
        }
        if (opening == null) {
            dispatch(MediaPlayer.Event.Playing, 0, 0, 0f, null);
            return;
        }
        dispatch(MediaPlayer.Event.Opening, 0, 0, 0f, null);
        libVlc.post(() -> openAndStart(opening, openingGeneration));
    }

    /** libVLC's pause toggles: it pauses a playing media and resumes a paused one. */
    @Implementation
    protected void pause() {
        boolean paused;
        synchronized (this) {
            if (state == State.PLAYING) {
                timeAtMark = timeLocked();
                state = State.PAUSED;
                clock.removeCallbacks(endOfMedia);
                paused = true;
            } else if (state == State.PAUSED) {
                resumeLocked();
                paused = false;
            } else {
                return;
            }
        }
        dispatch(paused ? MediaPlayer.Event.Paused : MediaPlayer.Event.Playing, 0, 0, 0f, null);
    }

    @Implementation
    protected void nativeStop() {
        synchronized (this) {
            if (state == State.IDLE) return;
            endInput();
        }
        dispatch(MediaPlayer.Event.Stopped, 0, 0, 0f, null);
    }

    @Implementation
    protected synchronized boolean isSeekable() {
        return input != null && input.lengthMs > 0 && state != State.ENDED;
    }

    @Implementation
    protected synchronized long getTime() {
        return input == null ? -1L : timeLocked();
    }

    @Implementation
    protected synchronized long getLength() {
        return input == null ? -1L : input.lengthMs;
    }

    /**
     * The fast flag is ignored and the clamped time is set exactly, whereas in libVLC a fast seek
     * gives up precision for speed.
     */
    @Implementation
    protected long nativeSetTime(long time, boolean fast) {
        long set;
        synchronized (this) {
            if (!isSeekable()) return -1L;
            set = Math.max(0L, Math.min(time, input.lengthMs));
            timeAtMark = set;
            markAt = SystemClock.elapsedRealtime();
            if (state == State.PLAYING) scheduleEndLocked();
        }
        dispatch(MediaPlayer.Event.TimeChanged, set, 0, 0f, null);
        return set;
    }

    @Implementation
    protected void nativeSetPosition(float position, boolean fast) {
        long length;
        synchronized (this) {
            if (!isSeekable()) return;
            length = input.lengthMs;
        }
        nativeSetTime((long) (position * length), fast);
    }

    @Implementation
    protected synchronized MediaPlayer.TrackDescription[] nativeGetAudioTracks() {
        return describe(input == null ? new ArrayList<>() : ids(input.tracksOfType(IMedia.Track.Type.Audio)));
    }

    @Implementation
    protected synchronized int nativeGetAudioTrack() {
        return audioTrack;
    }

    @Implementation
    protected boolean nativeSetAudioTrack(int id) {
        synchronized (this) {
            if (input == null) return false;
            if (id != NO_TRACK && !ids(input.tracksOfType(IMedia.Track.Type.Audio)).contains(id)) return false;
            audioTrack = id;
        }
        dispatch(MediaPlayer.Event.ESSelected, IMedia.Track.Type.Audio, id, 0f, null);
        return true;
    }

    @Implementation
    protected synchronized MediaPlayer.TrackDescription[] nativeGetSpuTracks() {
        return describe(input == null ? new ArrayList<>() : spuIdsLocked());
    }

    @Implementation
    protected synchronized int nativeGetSpuTrack() {
        return spuTrack;
    }

    @Implementation
    protected boolean nativeSetSpuTrack(int id) {
        synchronized (this) {
            if (input == null) return false;
            if (id != NO_TRACK && !spuIdsLocked().contains(id)) return false;
            spuTrack = id;
        }
        dispatch(MediaPlayer.Event.ESSelected, IMedia.Track.Type.Text, id, 0f, null);
        return true;
    }

    /** A subtitle slave becomes a subtitle track of the media being played. */
    @Implementation
    protected boolean nativeAddSlave(int type, String location, boolean select) {
        int id;
        boolean playing;
        synchronized (this) {
            // Only subtitle slaves are taken. libVLC also accepts audio slaves, which this stub
            // refuses by returning false.
            if (type != SLAVE_SUBTITLE || media == null) return false;
            id = (input == null ? 0 : input.tracks.size()) + subtitleSlaves.size();
            subtitleSlaves.add(id);
            if (select) spuTrack = id;
            playing = input != null;
        }
        if (playing) {
            dispatch(MediaPlayer.Event.ESAdded, IMedia.Track.Type.Text, id, 0f, null);
            if (select) dispatch(MediaPlayer.Event.ESSelected, IMedia.Track.Type.Text, id, 0f, null);
        }
        return true;
    }

    @Implementation
    protected void nativeRelease() {
        synchronized (this) {
            endInput();
            media = null;
        }
    }

    private void openAndStart(ShadowVlcMedia opening, long openingGeneration) {
        MediaProbe opened = opening.open();
        List<IMedia.Track> tracks;
        synchronized (this) {
            if (openingGeneration != generation || state != State.OPENING) return;
            if (opened == null) {
                state = State.ERROR;
                tracks = null;
            } else {
                input = opened;
                tracks = new ArrayList<>(opened.tracks);
                List<Integer> audio = ids(opened.tracksOfType(IMedia.Track.Type.Audio));
                audioTrack = audio.isEmpty() ? NO_TRACK : audio.get(0);
                timeAtMark = 0L;
                resumeLocked();
            }
        }
        if (tracks == null) {
            dispatch(MediaPlayer.Event.EncounteredError, 0, 0, 0f, null);
            return;
        }
        for (IMedia.Track track : tracks) {
            dispatch(MediaPlayer.Event.ESAdded, track.type, track.id, 0f, null);
        }
        dispatch(MediaPlayer.Event.Buffering, 0, 0, 100f, null);
        dispatch(MediaPlayer.Event.Playing, 0, 0, 0f, null);
        if (opened.lengthMs > 0) {
            dispatch(MediaPlayer.Event.LengthChanged, opened.lengthMs, 0, 0f, null);
            dispatch(MediaPlayer.Event.SeekableChanged, 1, 0, 0f, null);
        }
        dispatch(MediaPlayer.Event.PausableChanged, 1, 0, 0f, null);
    }

    private void reachEnd() {
        synchronized (this) {
            if (state != State.PLAYING) return;
            if (timeLocked() < input.lengthMs) {
                scheduleEndLocked();
                return;
            }
            timeAtMark = input.lengthMs;
            state = State.ENDED;
        }
        dispatch(MediaPlayer.Event.EndReached, 0, 0, 0f, null);
    }

    private void resumeLocked() {
        markAt = SystemClock.elapsedRealtime();
        state = State.PLAYING;
        scheduleEndLocked();
    }

    private void scheduleEndLocked() {
        clock.removeCallbacks(endOfMedia);
        if (input != null && input.lengthMs > 0) {
            clock.postDelayed(endOfMedia, Math.max(0L, input.lengthMs - timeLocked()));
        }
    }

    /** Ends the current input, if any: an opening still running is dropped. */
    private void endInput() {
        generation++;
        clock.removeCallbacks(endOfMedia);
        input = null;
        state = State.IDLE;
        timeAtMark = 0L;
        audioTrack = NO_TRACK;
        spuTrack = NO_TRACK;
    }

    private long timeLocked() {
        if (state != State.PLAYING) return timeAtMark;
        long time = timeAtMark + SystemClock.elapsedRealtime() - markAt;
        return input.lengthMs > 0 ? Math.min(time, input.lengthMs) : time;
    }

    private List<Integer> spuIdsLocked() {
        List<Integer> out = ids(input.tracksOfType(IMedia.Track.Type.Text));
        out.addAll(subtitleSlaves);
        return out;
    }

    private static List<Integer> ids(List<IMedia.Track> tracks) {
        List<Integer> out = new ArrayList<>();
        for (IMedia.Track track : tracks) out.add(track.id);
        return out;
    }

    /** libVLC's track lists: a "Disable" entry first, then "Track n"; null when there is no track. */
    private static MediaPlayer.TrackDescription[] describe(List<Integer> ids) {
        if (ids.isEmpty()) return null;
        MediaPlayer.TrackDescription[] out = new MediaPlayer.TrackDescription[ids.size() + 1];
        out[0] = trackDescription(NO_TRACK, "Disable");
        for (int i = 0; i < ids.size(); i++) out[i + 1] = trackDescription(ids.get(i), "Track " + (i + 1));
        return out;
    }

    private static MediaPlayer.TrackDescription trackDescription(int id, String name) {
        return ReflectionHelpers.callStaticMethod(MediaPlayer.class, "createTrackDescriptionFromNative",
                ClassParameter.from(int.class, id), ClassParameter.from(String.class, name));
    }
}
