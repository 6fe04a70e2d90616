package unnamed;

import android.app.Activity;

public final class ActivitySetup {
    /** From Android 12: keeps the window out of the recents screenshot. */
    public static void apply(Activity activity) {
        activity.setRecentsScreenshotEnabled(false);
    }
}
