/*
 * Stand-in for r2.b_2, an obfuscated type of an unserved library (the event store whose log_event_dropped table
 * PlayerEventAdapter writes to; its package and name are the ones PlayerEventAdapter uses).
 * Only the member PlayerEventAdapter implements: a deferred call that yields its result.
 */
package r2;

public interface b_2 {
    Object a();
}
