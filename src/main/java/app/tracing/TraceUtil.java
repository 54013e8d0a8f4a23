package app.tracing;

import android.os.Trace;

/**
 * A util class for manipulations with tracing.
 */
final class TraceUtil {
    // 判断是否启用了追踪（Trace）功能
    public static boolean isTraceEnabled() {
        // Asks the platform whether a trace is currently being recorded.
        return Trace.isEnabled();
    }

}
