/*
 * Reads the "firebase_realtime_keyword_uri" string through LangUtils bound to the static
 * MainActivity.mainActivityInstance and hands it to
 * FirebaseRealtimeKeywordServiceImpl.getInstance, so it needs that activity reference set first.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.service.impl.FirebaseRealtimeKeywordServiceImpl;
import com.nortazo.tamarind.utils.LangUtils;

public class RealtimeKeywordServiceFactory {

    public static IFirebaseRealtimeKeywordService pickService() {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String uri = langUtils.getStringResourceByName("firebase_realtime_keyword_uri");
        return FirebaseRealtimeKeywordServiceImpl.getInstance(uri);
    }
}
