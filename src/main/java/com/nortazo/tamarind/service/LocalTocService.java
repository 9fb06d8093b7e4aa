/*
 * Holds one shared instance whose cleanBeforeTime runs StateRepository.deleteBeforeTime for the
 * "TOC_DATA_" prefix and the given time on a new background thread. The caller returns at once,
 * and any failure is only logged.
 */
package com.nortazo.tamarind.service;

import android.util.Log;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.repository.StateRepository;

public class LocalTocService {

    private static final LocalTocService INSTANCE = new LocalTocService();

    public static LocalTocService getInstance() {
        return INSTANCE;
    }

    public void cleanBeforeTime(final long beforeTime) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The inner catch is needed because exceptions thrown on the new thread never
                    // reach the outer try, which only covers creating and starting it.
                    try {
                        new StateRepository(MyApplication.getAppContext().getApplicationContext()).deleteBeforeTime("TOC_DATA_", beforeTime);
                    } catch (java.lang.Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (java.lang.Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
