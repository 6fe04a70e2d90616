package unnamed;

public final class StringTools {
    /** True for null, empty or whitespace only. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().isBlank();
    }

    /** Index of the last '.', or -1 when there is none. */
    public static int extensionIndex(String name) {
        return name.lastIndexOf('.');
    }
}
