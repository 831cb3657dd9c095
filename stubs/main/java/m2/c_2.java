/*
 * Stand-in for m2.c_2, an obfuscated type of an unserved library (the event store whose log_event_dropped table
 * PlayerEventAdapter writes to; its package and name are the ones PlayerEventAdapter uses).
 * Only the field PlayerEventAdapter reads: the reason code of dropped events.
 */
package m2;

public class c_2 {
    public final int c;

    public c_2(int c) {
        this.c = c;
    }
}
