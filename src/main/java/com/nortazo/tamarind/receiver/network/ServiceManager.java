/*
 * Wraps one connectivity check around a stored Context; each isNetworkAvailable call asks the
 * system again, so the result is never cached.
 */
package com.nortazo.tamarind.receiver.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the ConnectivityManager whether the device has a connected network.
 */
public class ServiceManager {

    private Context context;

    public ServiceManager(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; a network that exists but is not
        // yet connected also counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
