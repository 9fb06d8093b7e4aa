/*
 * Tracks connectivity in a shared static flag: each broadcast re-checks the network and posts an
 * OnNoInternetEvent carrying the inverse of the flag, while other code reads the same flag through
 * isNoInternet.
 */
package com.nortazo.tamarind.receiver.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortazo.tamarind.model.event.OnNoInternetEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Starts true, so connectivity is assumed until the first broadcast arrives.
     */
    public volatile static boolean hasInternet = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        hasInternet = checkInternet(context);
        EventBusUtils.post(new OnNoInternetEvent(!hasInternet));
    }

    public static boolean checkInternet(Context context) {
        ServiceManager serviceManager = new ServiceManager(context);
        return serviceManager.isNetworkAvailable();
    }

    public static boolean isNoInternet() {
        return !hasInternet;
    }
}
