/*
 * Clears the local persistence of the Firebase news service at most once per
 * CLEAN_CACHE_INTERVAL_IN_DAYS. The time of the last clear is kept in StateRepository under
 * LAST_CLEAN_DATA_TIME_FIRESTORE, and runCheck does the work on a new thread each call.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;

public class CacheCleanerFirestoreService {
    public static final int CLEAN_CACHE_INTERVAL_IN_DAYS = 2;
    private Context context;

    public CacheCleanerFirestoreService(Context context) {
        this.context = context;
    }

    public void runCheck() {
        // run in a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(context.getApplicationContext());
                    Long nowTimestamp = System.currentTimeMillis();
                    // The first run only stores the current time, so the first clear happens one
                    // full interval later.
                    if (stateRepository.isExists("LAST_CLEAN_DATA_TIME_FIRESTORE")) {
                        String lastCleanDataTime = stateRepository.getValueById("LAST_CLEAN_DATA_TIME_FIRESTORE");
                        // A stored value that is not a number throws here and is caught below, so
                        // no clear happens while that value stays.
                        Long lastCleanTimestamp = Long.valueOf(lastCleanDataTime);
                        // The gap must exceed Const.ONE_DAY times 2. The time is saved only after
                        // clearPersistence returns, so a failed clear is tried again on the next
                        // run.
                        if ((nowTimestamp - lastCleanTimestamp) > Const.ONE_DAY * CLEAN_CACHE_INTERVAL_IN_DAYS) {
                            try {
                                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).clearPersistence();
                                stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME_FIRESTORE", String.valueOf(nowTimestamp)));
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    } else {
                        stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME_FIRESTORE", String.valueOf(nowTimestamp)));
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        thread.start();
    }
}
