package unnamed;

import android.app.PictureInPictureParams;

public final class PipParamsCompat {
    /** From Android 12: the system enters PiP by itself on leaving. */
    public static void setAutoEnterEnabled(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setAutoEnterEnabled(enabled);
    }
}
