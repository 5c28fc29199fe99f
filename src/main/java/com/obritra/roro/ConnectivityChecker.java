/*
 * Gets the process's Application by calling ActivityThread.currentApplication through reflection,
 * then asks ConnectivityManager whether the active network is connected.
 */
package com.obritra.roro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android whether a network is connected. Its callers have no Context at hand, so it uses
 * the application that the process runs.
 */
public class ConnectivityChecker {

    public static boolean isAvailable() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network reads as unavailable.
            return network != null && network.isConnected();
        }
        catch (ReflectiveOperationException e) {
            // Any reflection failure also reads as no network.
            return false;
        }
    }
}
