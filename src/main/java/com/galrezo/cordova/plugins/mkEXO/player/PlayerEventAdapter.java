package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * One class backs four callback interfaces. Each method casts source and extra to the types its
 * own caller uses, so the constructor must match the interface in use.
 */
public final class PlayerEventAdapter implements IMedia.EventListener, ListenerSet.Event, r2.b_2, q2.e_2 {
    public final Object source;
    public final Object extra;
    public final long count;

    /**
     * Generic constructor; what count, source and extra mean depends on the interface that is
     * called.
     */
    public PlayerEventAdapter(long count, Object source, Object extra) {
        this.source = source;
        this.extra = extra;
        this.count = count;
    }

    /**
     * Used for VLC media events. Count holds the play generation and extra holds the media.
     */
    public PlayerEventAdapter(VLCPlayer player, long generation, Media media) {
        this.source = player;
        this.count = generation;
        this.extra = media;
    }

    @Override
    public Object a() {
        p2.i_2 holder = (p2.i_2) this.source;
        // The scheduled time is an offset of count added to the current reading from holder.g.
        long time = holder.g.i() + this.count;
        q2.g queue = (q2.g) holder.c;
        i2.i_2 event = (i2.i_2) this.extra;
        // getClass() throws NullPointerException here if the queue is null, before anything is
        // queued.
        queue.getClass();
        queue.k(new o0.h_2(time, event));
        return null;
    }

    /**
     * Adds the dropped count to the row for this log source and reason, or inserts a new row with
     * that count.
     */
    @Override
    public Object apply(Object db) {
        SQLiteDatabase database = (SQLiteDatabase) db;
        String[] args = new String[2];
        int reason = ((m2.c_2) this.extra).c;
        String logSource = (String) this.source;
        args[0] = logSource;
        args[1] = Integer.toString(reason);
        boolean exists;
        // Parameter binding keeps log_source and reason out of the SQL text.
        Cursor cursor = database.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", args);
        try {
            // Closing in finally releases the cursor even if the count throws.
            exists = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
        // count is a long, so appending it to the SQL text below yields only digits and a sign.
        // For example, an existing row holding 5 with a count of 3 ends at 8.
        if (!exists) {
            ContentValues values = new ContentValues();
            values.put("log_source", logSource);
            values.put("reason", Integer.valueOf(reason));
            values.put("events_dropped_count", Long.valueOf(this.count));
            database.insert("log_event_dropped", null, values);
        } else {
            String sql = "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + " + this.count + " WHERE log_source = ? AND reason = ?";
            database.execSQL(sql, new String[]{logSource, Integer.toString(reason)});
        }
        return null;
    }

    @Override
    public void invoke(Object listener) {
        AnalyticsListener analyticsListener = (AnalyticsListener) listener;
        // Forwards the event time, the payload and the count to onRenderedFirstFrame of each
        // registered listener.
        analyticsListener.onRenderedFirstFrame((AnalyticsListener.EventTime) this.source, this.extra, this.count);
    }

    @Override
    public void onEvent(IMedia.Event event) {
        // The player parses the event with the generation and media captured when this adapter was
        // created.
        VLCPlayer.invokeParseEvent((VLCPlayer) this.source, this.count, (Media) this.extra, event);
    }
}
