/*
 * Declares a loader that takes a context and a c_2 request and reports through Callback, either as
 * success with an int type or as an error code, with or without a message.
 */
package app.loader;

import android.content.Context;

import com.bykv.vk.openvk.bvo.bvo.bvo.gta.c_2;

public interface PageLoader {

    public interface Callback {

        void onSuccess(c_2 request, int type);

        void onError(c_2 request, int code);

        void onErrorWithMessage(c_2 request, int code, String message);
    }

    void load(Context context, c_2 request, Callback callback);
}
