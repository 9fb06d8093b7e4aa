/*
 * Returns the realtime database service built from the URL in the string resource
 * firebase_realtime_uri. The resource is read through the activity in
 * MainActivity.mainActivityInstance on every call.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.service.impl.FirebaseRealtimeServiceImpl;
import com.nortazo.tamarind.utils.LangUtils;

public class RealtimeServiceFactory {
    public static IFirebaseRealtimeService pickService() {
        String serviceUrl = new LangUtils(MainActivity.mainActivityInstance).
                getStringResourceByName("firebase_realtime_uri");

        return FirebaseRealtimeServiceImpl.getInstance(serviceUrl);
    }
}
