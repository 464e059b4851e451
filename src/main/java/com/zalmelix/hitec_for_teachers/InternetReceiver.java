/*
 * Logs whether the device has a usable network each time this receiver is triggered, and does
 * nothing else with the result.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // We are trying to get the ConnectivityManager using its getSystemService method.
            ConnectivityManager objConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Counts as connected only if the manager exists and the active network is non-null,
            // available and connected; any exception is ignored by the catch.
            if ((objConnectivityManager != null && objConnectivityManager.getActiveNetworkInfo() != null && objConnectivityManager.getActiveNetworkInfo().isAvailable() && objConnectivityManager.getActiveNetworkInfo().isConnected())) {
                Log.e("HITEC for Teachers", "Internet Connected");
            } else {
                Log.e("HITEC for Teachers", "Internet Disconnected");
            }
        } catch (Exception ignore) {
        }
    }
}
