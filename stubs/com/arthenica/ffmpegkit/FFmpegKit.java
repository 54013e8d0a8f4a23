// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, not served here): no ffmpeg runs; every
// session ends with a failure code, so the callers take their own fallback paths.
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    public static FFmpegSession executeWithArguments(String[] arguments) {
        return new FFmpegSession(arguments);
    }

    /** Like the real call, the callback runs on another thread once the session ends. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(new String[]{command});
        if (callback != null) {
            new Thread(() -> callback.apply(session)).start();
        }
        return session;
    }
}
