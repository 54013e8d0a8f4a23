/*
 * Turns telephony call-state broadcasts into two app-defined broadcasts: one when a call rings or
 * is answered, and one when the line goes back to idle.
 */
package com.lornelio.moviebox.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lornelio.moviebox.application.MovieBoxApplication;

/**
 * Phone state broadcast receiver that relays call start and end as app broadcasts.
 */
public class PhoneStateReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
        String extra_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);  
        // Broadcasts without the state extra are ignored, so nothing is relayed.
        if (extra_state == null) {
        	return;
        }
        // Ringing and off-hook both count as a call starting, so ringing followed by answering
        // sends the incoming-call broadcast twice.
        if (extra_state.equals(TelephonyManager.EXTRA_STATE_RINGING)
        		|| extra_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
        	Intent callIntent = new Intent("com.lornelio.moviebox.incoming.call");
            MovieBoxApplication.u().sendBroadcast(callIntent);
        }
        // Idle is the only state that sends the call-ended broadcast; any other state value sends
        // nothing.
        if (extra_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
        	Intent callIntent = new Intent("com.lornelio.moviebox.call.ended");
            MovieBoxApplication.u().sendBroadcast(callIntent);
        }
	}

}
