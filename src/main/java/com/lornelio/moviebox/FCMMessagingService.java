/*
 * Receives Firebase Cloud Messaging callbacks and turns each one into a broadcast limited to the
 * app's own package. An incoming message becomes a push-show broadcast carrying its type, title,
 * body, purchase flag and URL. A new registration token becomes a token-changed broadcast. No
 * state is kept between calls: onMessageReceived and onNewToken only delegate to the two private
 * helpers.
 */
package com.lornelio.moviebox;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM数据消息处理服务，接收服务端推送消息，发送广播
 *
 */
public class FCMMessagingService extends FirebaseMessagingService {

    private void handleDataMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A message with no data payload is dropped, even if it carries a notification title and
        // body.
        if (data.isEmpty()) {
            return;
        }
        String title = "";
        String message = "";
        // Title and body come only from the notification part; without one, both stay empty
        // strings.
        if (notification != null) {
            title = notification.getTitle();
            message = notification.getBody();
        }
        String type = "";
        String url = "";
        String purchaseFlag = "";
        int external = 0;
        if(data.containsKey("type")) {
            type = data.get("type");
        }
        if(data.containsKey("url")) {
            url = data.get("url");
        }
        if(data.containsKey("purchase_flg")) {
            purchaseFlag = data.get("purchase_flg");
        }
        // A missing, empty or non-numeric external value leaves it at 0, and a parse error is only
        // logged.
        if(data.containsKey("external")) {
            String value = data.get("external");
            if(value != null && !value.isEmpty()) {
                try {
                    external = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Log.e("PUSH_PARAM_EXTERNAL", "Invalid number format: " +  value, e);
                }
            }
        }
        // The marker is always appended with '&', so a url "a?id=5" becomes
        // "a?id=5&target=_external". The append happens even when url is empty.
        if(external == 1) {
            url = url + "&target=_external";
        }
        Intent intent = new Intent("com.lornelio.moviebox.base.push.show");
        // Setting the package keeps the broadcast inside the app.
        intent.setPackage("com.lornelio.moviebox");
        intent.putExtra("push_type", type);
        intent.putExtra("push_title", title);
        intent.putExtra("push_message", message);
        intent.putExtra("purchase_flg", purchaseFlag);
        intent.putExtra("push_url", url);
        sendBroadcast(intent);
    }

    private void broadcastTokenChanged(String token) {
        // A null or empty token produces no broadcast.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Intent intent = new Intent("com.lornelio.moviebox.fcm.token.changed");
        intent.setPackage("com.lornelio.moviebox");
        intent.putExtra("PushToken", token);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 接收推送消息
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        handleDataMessage(remoteMessage);
    }

    /**
     * 收到token回调
     */
    @Override
    public void onNewToken(@NonNull String token) {
        broadcastTokenChanged(token);
    }
}
