package com.lornelio.moviebox.exoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lornelio.moviebox.application.MovieBoxApplication;

/**
 * {@link BroadcastReceiver} for receiving phone state.
 */

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     * This method is called when IncomingCall or call ended.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the phone state.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Broadcasts without the state extra are ignored.
        if (state != null) {
            // Receives the action when user receives an incoming call.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) ||
                        state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                MovieBoxApplication.getInstance().sendBroadcast(new Intent("com.lornelio.moviebox.incoming.call"));
            }

            // Receives the action when the user's incoming call ends.
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // Sent on every return to idle, including a ringing call that was never answered.
                MovieBoxApplication.getInstance().sendBroadcast(new Intent("com.lornelio.moviebox.call.ended"));
            }
        }
    }
}
