// Stand-in for FFmpegKit's FFmpegKitConfig (see FFmpegKit.java).
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

public class FFmpegKitConfig {

    public static String getSafParameterForRead(Context context, Uri uri) {
        return uri.toString();
    }
}
