// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): there is no
// Firebase project or push service here, so no token can be had: getToken fails, and the callers
// skip the registration that needs one. A push reaches the app only when a caller hands one to
// FirebaseMessagingService.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
