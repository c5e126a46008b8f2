/*
 * One static check of whether the device has an active, connected network; Login calls it before
 * sending a request.
 */
package com.dalrotra.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check used before every server call.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the answer is false.
        if (manager == null) {
            return false;
        }
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // With no active network, such as in airplane mode, the result is null and the answer is
        // false.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
