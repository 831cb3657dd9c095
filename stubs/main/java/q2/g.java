/*
 * Stand-in for q2.g, an obfuscated type of an unserved library (the event store whose log_event_dropped table
 * PlayerEventAdapter writes to; its package and name are the ones PlayerEventAdapter uses).
 * Only the member PlayerEventAdapter calls: queueing a timed event.
 */
package q2;

public interface g {
    void k(o0.h_2 timedEvent);
}
