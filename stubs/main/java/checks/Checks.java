/* Stand-in for kotlin-stdlib's parameter check (kotlin.jvm.internal.Intrinsics.checkNotNullParameter) under
 * the name Extras calls, which takes the parameter's name first. */
package checks;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {

    private Checks() {
    }

    public static void notNull(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
