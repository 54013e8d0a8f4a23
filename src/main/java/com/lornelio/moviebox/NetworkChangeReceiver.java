/*
 * Listens for connectivity broadcasts and checks the current active network on each one. When that
 * network uses cellular transport without Wi-Fi or Ethernet, and the "3GDownload" preference
 * (default true) is false, it broadcasts a request inside the app to pause all download tasks. No
 * state is kept between calls.
 */
package com.lornelio.moviebox;

import app.media.PrefsHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the system service lookups is swallowed, so no pause request is sent
        // in that case.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                // With no active network, or no capabilities for it, nothing is paused.
                if (network != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                    if (nc != null) {
                        boolean isWifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        boolean isMobile = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        boolean isEthernet = nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

                        // Pause all downloads on mobile data when mobile downloads are not allowed
                        if (!isWifi && isMobile && !isEthernet) {
                            boolean allow = PrefsHelper.getBooleanPref(context, "MovieBox", "3GDownload", true);
                            if(!allow) {
                                Intent pauseIntent = new Intent("com.lornelio.moviebox.downloadtask.all.pause");
                                // The package restriction keeps the pause request inside the app.
                                pauseIntent.setPackage("com.lornelio.moviebox");
                                context.sendBroadcast(pauseIntent);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }
}
