package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    /**
     * Closes the closeable. While cause is being thrown, a failure to close is added to it as
     * suppressed so that cause is not lost.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
