package com.nortazo.tamarind.ui.ads;

import com.nortazo.tamarind.MyApplication;

/**
 * The app-open ad helper. The ads SDK here has no app-open ad, so no ad is ever loaded and
 * showAdIfAvailable shows nothing; the app goes on as when no ad is ready.
 */
public class AppOpenManager {

    public AppOpenManager(MyApplication myApplication) {
    }

    /**
     * Shows the loaded app-open ad, if any.
     */
    public void showAdIfAvailable() {
    }
}
