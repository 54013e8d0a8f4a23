/*
 * Reports whether the calling thread is the main Looper's thread.
 */
package app.util;

import android.os.Looper;

public final class ThreadUtils {
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
