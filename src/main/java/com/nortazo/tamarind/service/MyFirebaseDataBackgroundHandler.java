/*
 * Handles data messages delivered as a string map, in which the ACTION entry is parsed into an
 * ActionEnum. Only CLEAN_LOCAL_CACHE does work: it clears the search service's persistence,
 * deletes file caches while keeping downloaded books, cleans open book and review entries up to
 * now, and deletes saved book-list state. Other actions are only logged, and a null map, a missing
 * ACTION or an unknown name ends without effect.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.StateConstGroup;
import com.nortazo.tamarind.model.fcm.ActionEnum;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.FileCacheUtils;

import java.util.Map;

public class MyFirebaseDataBackgroundHandler {
    private static final MyFirebaseDataBackgroundHandler INSTANCE = new MyFirebaseDataBackgroundHandler();

    public static MyFirebaseDataBackgroundHandler getInstance() {
        return INSTANCE;
    }

    public void onMessageReceived(Context context, Map<String, String> details) {
        if (details == null) {
            return;
        }
        try {
            if (!details.containsKey("ACTION")) {
                return;
            }
            // valueOf throws IllegalArgumentException for a name with no constant, and
            // NullPointerException if ACTION maps to null. Both are caught and logged below.
            ActionEnum actionEnum = ActionEnum.valueOf(details.get("ACTION"));
            switch (actionEnum) {
                case CLEAN_LOCAL_CACHE:
                    cleanLocalCache(context, details);
                    break;
                default:
                    Log.d("TAMARIND", "Other action: " + actionEnum);
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void cleanLocalCache(Context context, Map<String, String> details) {
        try {
            NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).clearPersistence();
            FileCacheUtils.deleteCacheIgnoreDownloadedBooks(context);
            // One timestamp is shared, so both services clean up to the same instant.
            long nowTime = System.currentTimeMillis();
            OpenBookService.getInstance().cleanBeforeTime(nowTime);
            OpenReviewService.getInstance().cleanBeforeTime(nowTime);
            // The state deletion runs on its own thread, so this method returns before it
            // finishes, and its errors are logged inside that thread rather than by the outer
            // catch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        // Deletes every state entry whose key begins with one of the book-list
                        // prefixes.
                        for (String stateKey : StateConstGroup.bookListStateKeys()) {
                            stateRepository.deleteBeginsWith(stateKey);
                        }
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
