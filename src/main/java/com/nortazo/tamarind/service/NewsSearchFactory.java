/*
 * Maps a NewsProvider to its search implementation: TAMARIND_FIREBASE gets a new
 * TamarindFirebaseNewsSearchServiceImpl on each call, and any other provider gets null, which
 * callers must handle.
 */
package com.nortazo.tamarind.service;

import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.service.impl.TamarindFirebaseNewsSearchServiceImpl;

public class NewsSearchFactory {

    public static INewsSearchService pickService(NewsProvider provider) {
        switch (provider) {
            case TAMARIND_FIREBASE:
                return new TamarindFirebaseNewsSearchServiceImpl();
            default:
                return null;
        }
    }
}
