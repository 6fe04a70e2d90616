/*
 * Small checks: null-safe equality, and a throw that names a value still unset.
 */
package unnamed;

import java.util.Objects;

public final class Checks {
    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Never returns normally; the message is the name followed by "has not been initialized".
     */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException(name + " has not been initialized");
    }
}
