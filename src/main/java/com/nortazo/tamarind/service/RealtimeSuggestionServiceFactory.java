/*
 * Returns the realtime suggestion service built from the URL in the string resource
 * firebase_realtime_suggestion_uri. The resource is looked up again through
 * MainActivity.mainActivityInstance on each call.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.service.impl.FirebaseRealtimeSuggestionServiceImpl;
import com.nortazo.tamarind.utils.LangUtils;

public class RealtimeSuggestionServiceFactory {
    public static IFirebaseRealtimeSuggestionService pickService() {
        String serviceUrl = new LangUtils(MainActivity.mainActivityInstance).
                getStringResourceByName("firebase_realtime_suggestion_uri");

        return FirebaseRealtimeSuggestionServiceImpl.getInstance(serviceUrl);
    }
}
