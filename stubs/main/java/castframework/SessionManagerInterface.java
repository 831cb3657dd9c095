/*
 * Stand-in for the Cast SDK's session manager service interface (Google's Cast SDK is served by no registry).
 * CastHelper only names it in a log line; the in-process service (SessionManager's binder) implements it.
 */
package castframework;

public interface SessionManagerInterface {
}
