/*
 * Stand-in for o0.h_2, an obfuscated type of an unserved library (the event store whose log_event_dropped table
 * PlayerEventAdapter writes to; its package and name are the ones PlayerEventAdapter uses).
 * Only the constructor PlayerEventAdapter calls (an event with the time it is due); nothing here reads them back.
 */
package o0;

public final class h_2 {
    public h_2(long time, i2.i_2 event) {
    }
}
