/*
 * Stand-in for the Cast SDK's main-thread precondition as the SDK copy in cast/queue names it (Google's Cast
 * SDK is served by no registry): the same check as checks.ThreadChecks, the name CastHelper uses.
 */
package check;

import checks.ThreadChecks;

public final class Checks {
    private Checks() {
    }

    public static void checkMainThread() {
        ThreadChecks.requireMainThread();
    }
}
