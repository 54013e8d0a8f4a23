// Stand-in for Pangle's PAGErrorModel (see init/PAGMSdk.java).
package com.bytedance.sdk.openadsdk.api.model;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class PAGErrorModel {
    /** The code the callers treat as "no ad to fill": they stop retrying on it. */
    public static final int NO_FILL = 20001;

    private final int errorCode;
    private final String errorMessage;

    public PAGErrorModel(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Reports "no fill" to a load callback on the main thread, as an ad network answers later. */
    public static void postNoFill(Consumer<PAGErrorModel> onError) {
        new Handler(Looper.getMainLooper()).post(() -> onError.accept(new PAGErrorModel(NO_FILL, "no ad to fill")));
    }
}
