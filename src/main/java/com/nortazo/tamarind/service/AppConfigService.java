package com.nortazo.tamarind.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.nortazo.tamarind.utils.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AppConfigService {
    private static CacheCleanerService cacheCleanerService;
    private static CacheCleanerFirestoreService cacheCleanerFirestoreService;
    private static CopyrightService copyrightService;
    private static RealtimeCommentListenerService realtimeCommentListenerService;
    private static RealtimeProfileListenerService realtimeProfileListenerService;

    public static void loadWhenStartup(Context context, Handler mainHandler) {
        try {
            copyrightService = new CopyrightService(context);
            cacheCleanerService = new CacheCleanerService(context);
            cacheCleanerFirestoreService = new CacheCleanerFirestoreService(context);
            realtimeCommentListenerService = new RealtimeCommentListenerService(context);
            realtimeProfileListenerService = new RealtimeProfileListenerService(context);
            AppUtils.loadVersion(context);
            // Runs before the billing line below, so ConfigCacheService has been asked to load
            // before getSettingEnableVerifyPurchaseOrder is read from it.
            ConfigCacheService.loadFilterCopyrightCondition(mainHandler, copyrightService);
            // load global settings
            BillingService.getInstance().setVerifyPurchaseOrder(ConfigCacheService.getSettingEnableVerifyPurchaseOrder());
            // init check service
            SubscriptionPlanService.getInstance(context).runCheck();
            cacheCleanerService.runCheck();
            cacheCleanerFirestoreService.runCheck();
            // start the comment listener after a delay
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Runs on the Timer's own thread 5000 ms after startup, when the outer try
                        // has already finished, so its failures need their own catch.
                        realtimeCommentListenerService.runCheck();
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }, 5000);
            // start the profile listener after a longer delay
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Starts 10000 ms after startup, five seconds after the comment listener.
                        // Each listener gets a separate Timer thread, so a failure in one does not
                        // stop the other.
                        realtimeProfileListenerService.runCheck();
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }, 10000);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
