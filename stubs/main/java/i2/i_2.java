/*
 * Stand-in for i2.i_2, an obfuscated type of an unserved library (the event store whose log_event_dropped table
 * PlayerEventAdapter writes to; its package and name are the ones PlayerEventAdapter uses).
 * The event that PlayerEventAdapter schedules; it uses no member of it.
 */
package i2;

public interface i_2 {
}
