package app.pip;

import android.os.Build;

/**
 * Picture-in-picture needs Android 8.0; below it the PiP calls must not run.
 */
public final class PipSupport {

    private PipSupport() {
    }

    /**
     * Throws IllegalStateException where picture-in-picture is not available.
     */
    public static void prepare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            throw new IllegalStateException("Picture-in-picture needs Android 8.0");
    }
}
