/*
 * Static helpers that read the active network from ConnectivityManager. Both queries answer false
 * when there is no context, no manager or no active network.
 */
package com.mivorio.dev230101.app279713;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the platform's connectivity state. The application context is handed over once,
 * when the first screen starts; before that there is no network to report.
 */
final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {}

    static void setContext(Context context) {
        // Only the application context is kept, so the static field does not hold on to the
        // activity that passed it in.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isAvailable();
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }
}
