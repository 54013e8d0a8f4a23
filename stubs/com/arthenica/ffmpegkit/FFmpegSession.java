// Stand-in for FFmpegKit's FFmpegSession (see FFmpegKit.java): a finished session that failed.
package com.arthenica.ffmpegkit;

import java.util.Arrays;

public class FFmpegSession {
    private final String[] arguments;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    public ReturnCode getReturnCode() {
        return new ReturnCode(ReturnCode.ERROR);
    }

    public String getOutput() {
        return "ffmpeg is not available: " + Arrays.toString(arguments);
    }
}
