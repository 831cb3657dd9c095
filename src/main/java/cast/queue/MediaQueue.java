/*
 * Mirrors a remote media queue as a list of integer item ids, an id-to-index map, an item cache
 * and a list of pending ids. The constructor registers a status listener on the client, reads the
 * playback position and calls refresh. On the main thread, refresh issues a queue request through
 * the client only when that position is nonzero and no load is pending, and a ControllerTask
 * receives the result. reset clears all local state, removes the queued update task and drops both
 * pending results.
 */
package cast.queue;

import check.Checks;

import handler.MainHandler;

import android.os.Looper;
import android.util.SparseIntArray;

import castclient.MediaClient;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import logging.Logger;
import session.StatusListener;
import status.PlaybackStatus;

/**
 * Keeps a local copy of the remote media queue's item ids and requests
 * updates from the media client.
 */
public final class MediaQueue {
    public long currentPosition;
    public BasePendingResult pendingLoad;
    public BasePendingResult pendingFetch;
    public List items;
    public final SparseIntArray indexById;
    public final ArrayList pendingIds;
    public final ItemCache itemCache;
    public final ArrayDeque requestQueue;
    public final MainHandler handler;
    public final ShowTask pendingUpdate;
    public final Set listeners = Collections.synchronizedSet(new HashSet());
    public final Logger logger = new Logger("MediaQueue", null);
    public final MediaClient host;

    /**
     * currentPosition must be set before refresh runs, because refresh sends nothing while it is
     * 0. The main-thread check runs before the status listener is added to the client's callbacks.
     */
    public MediaQueue(MediaClient client) {
        this.host = client;
        this.items = new ArrayList();
        this.indexById = new SparseIntArray();
        this.pendingIds = new ArrayList();
        this.requestQueue = new ArrayDeque(20);
        this.handler = new MainHandler(Looper.getMainLooper(), 4);
        this.pendingUpdate = new ShowTask(this);
        StatusListener listener = new StatusListener(1, this);
        client.getClass();
        Checks.checkMainThread();
        client.callbacks.add(listener);
        this.itemCache = new ItemCache(this);
        this.currentPosition = computePlaybackPosition();
        refresh();
    }

    /**
     * Iterates under the set's own lock, which Collections.synchronizedSet requires for iteration;
     * any element in the set makes it throw.
     */
    public static void checkListenersEmpty(MediaQueue queue) {
        synchronized (queue.listeners) {
            Iterator it = queue.listeners.iterator();
            if (it.hasNext()) {
                if (it.next() == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
        }
    }

    /**
     * Items must be Integer ids, or the cast throws. A duplicate id keeps its last index because
     * put replaces the earlier entry: items [7, 9, 7] give 7→2 and 9→1.
     */
    public static void rebuildIndex(MediaQueue queue) {
        queue.indexById.clear();
        for (int i = 0; i < queue.items.size(); i++) {
            queue.indexById.put(((Integer) queue.items.get(i)).intValue(), i);
        }
    }

    /** Resets all state of this queue as well as any pending requests. */
    public final void reset() {
        checkNoPendingListeners();
        this.items.clear();
        this.indexById.clear();
        this.itemCache.evictAll();
        this.pendingIds.clear();
        // The pending update task is removed from the main handler, and each pending result gets
        // w() before its field is nulled, so nothing from the old queue stays attached.
        this.handler.removeCallbacks(this.pendingUpdate);
        this.requestQueue.clear();
        if (this.pendingLoad != null) {
            this.pendingLoad.w();
            this.pendingLoad = null;
        }
        if (this.pendingFetch != null) {
            this.pendingFetch.w();
            this.pendingFetch = null;
        }
        verifyListenersCleared();
        assertNoListenersLeft();
    }

    /** Starts a queue request unless one is already pending. */
    public final void refresh() {
        Checks.checkMainThread();
        // Nothing is requested while the position is 0, and a second call while pendingLoad is set
        // does nothing.
        if (this.currentPosition != 0) {
            if (this.pendingLoad == null) {
                if (this.pendingLoad != null) {
                    this.pendingLoad.w();
                    this.pendingLoad = null;
                }
                if (this.pendingFetch != null) {
                    this.pendingFetch.w();
                    this.pendingFetch = null;
                }
                MediaClient client = this.host;
                client.getClass();
                Checks.checkMainThread();
                BasePendingResult result;
                // If the client is not ready, the stored result is the client's failed result
                // instead of an enqueued QueueRequest; either way the ControllerTask callback is
                // attached.
                if (!client.isReady()) {
                    result = MediaClient.failedResult();
                } else {
                    QueueRequest request = new QueueRequest(client);
                    MediaClient.enqueue(request);
                    result = request;
                }
                this.pendingLoad = result;
                result.B(new ControllerTask(this, 0));
            }
        }
    }

    /**
     * Returns 0 without a status. In state 1, reason 2 yields the position only when the media
     * info type is 2, and reasons other than 1 or 3, or a zero item count, yield 0. Every other
     * state returns the status position: state 1 with reason 3 and itemCount 0 gives 0, but with
     * itemCount 5 it gives the position.
     */
    public final long computePlaybackPosition() {
        PlaybackStatus playbackStatus = this.host.getStatus();
        if (playbackStatus == null) {
            return 0;
        }
        MediaInfo mediaInfo = playbackStatus.mediaInfo;
        int infoType = mediaInfo == null ? -1 : mediaInfo.d;
        int state = playbackStatus.state;
        int reason = playbackStatus.reason;
        int itemCount = playbackStatus.itemCount;
        if (state == 1) {
            if (reason == 2) {
                return infoType == 2 ? playbackStatus.position : 0;
            }
            if ((reason != 1 && reason != 3) || itemCount == 0) {
                return 0;
            }
        }
        return playbackStatus.position;
    }

    public final void assertNoListenersLeft() {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            if (it.hasNext()) {
                if (it.next() == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
        }
    }

    public final void verifyListenersCleared() {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            if (it.hasNext()) {
                if (it.next() == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
        }
    }

    public final void checkNoPendingListeners() {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            if (it.hasNext()) {
                if (it.next() == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
        }
    }
}
