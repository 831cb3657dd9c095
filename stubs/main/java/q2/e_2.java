/*
 * Stand-in for q2.e_2, an obfuscated type of an unserved library (the event store whose log_event_dropped table
 * PlayerEventAdapter writes to; its package and name are the ones PlayerEventAdapter uses).
 * Only the member PlayerEventAdapter implements: a function applied to a database.
 */
package q2;

public interface e_2 {
    Object apply(Object argument);
}
