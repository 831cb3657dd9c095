/*
 * Stand-in for p2.i_2, an obfuscated type of an unserved library (the event store whose log_event_dropped table
 * PlayerEventAdapter writes to; its package and name are the ones PlayerEventAdapter uses).
 * Only the two fields PlayerEventAdapter reads: the clock and the event queue.
 */
package p2;

public class i_2 {
    /** The clock whose reading, i(), a scheduled time is counted from. */
    public final Clock g;
    /** The event queue (a q2.g). */
    public final Object c;

    public i_2(Clock g, Object c) {
        this.g = g;
        this.c = c;
    }

    public interface Clock {
        long i();
    }
}
