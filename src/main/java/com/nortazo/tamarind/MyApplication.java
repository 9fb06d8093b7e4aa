/*
 * Starts app-wide services when the process is created, then acts as a central event-bus
 * subscriber that turns posted events into storage, network, billing, download, backup and UI
 * work. onCreate sets the static context first and registers this object with EventBusUtils. It
 * then spaces later startup steps out with delayed main-looper posts, so their order depends on
 * the delays and not on where they appear in the code. Every @Subscribe handler is delivered on
 * the main thread, and most move storage or remote calls onto a new Thread. Handlers share keyed
 * records in StateRepository and reach the UI through MainActivity.mainActivityInstance; most
 * catch every Exception and only log it.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;
import com.nortazo.tamarind.fileserver.AudioWebServer;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Comment;
import com.nortazo.tamarind.model.CommentType;
import com.nortazo.tamarind.model.ErrorLog;
import com.nortazo.tamarind.model.FileExt;
import com.nortazo.tamarind.model.MessageUtils;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmAcknowledgePurchase;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.RealmSuggestionBook;
import com.nortazo.tamarind.model.RelatedTypeEnum;
import com.nortazo.tamarind.model.Review;
import com.nortazo.tamarind.model.UserBackup;
import com.nortazo.tamarind.model.UserRestore;
import com.nortazo.tamarind.model.UserToken;
import com.nortazo.tamarind.model.ads.FullscreenAdsEnum;
import com.nortazo.tamarind.model.event.OnAddChildCommentStarEvent;
import com.nortazo.tamarind.model.event.OnAddCommentStarEvent;
import com.nortazo.tamarind.model.event.OnAddFavouriteBookEvent;
import com.nortazo.tamarind.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnAddFcmTokenEvent;
import com.nortazo.tamarind.model.event.OnAskShowRewardAdsEvent;
import com.nortazo.tamarind.model.event.OnBackupShowNotificationEvent;
import com.nortazo.tamarind.model.event.OnBackupSuccessfulEvent;
import com.nortazo.tamarind.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.tamarind.model.event.OnBillingResultErrorEvent;
import com.nortazo.tamarind.model.event.OnCancelBackupScheduleEvent;
import com.nortazo.tamarind.model.event.OnCancelDownloadFileEvent;
import com.nortazo.tamarind.model.event.OnChangeFavouriteBookReadingStatusEvent;
import com.nortazo.tamarind.model.event.OnClearNotificationCacheEvent;
import com.nortazo.tamarind.model.event.OnCreateBackupScheduleEvent;
import com.nortazo.tamarind.model.event.OnCreatedCollectionEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnDeleteBookFavouriteEvent;
import com.nortazo.tamarind.model.event.OnDeleteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteCommentsByUserEvent;
import com.nortazo.tamarind.model.event.OnDeleteErrorReportEvent;
import com.nortazo.tamarind.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.tamarind.model.event.OnDeleteFilesEvent;
import com.nortazo.tamarind.model.event.OnDeleteHasReadingBookEvent;
import com.nortazo.tamarind.model.event.OnDeleteOneReadBookEvent;
import com.nortazo.tamarind.model.event.OnDeleteReadBookDataEvent;
import com.nortazo.tamarind.model.event.OnDeletedCollectionEvent;
import com.nortazo.tamarind.model.event.OnDetectLowMemoryEvent;
import com.nortazo.tamarind.model.event.OnDoAcknowledgePurchaseEvent;
import com.nortazo.tamarind.model.event.OnDoRestoreEvent;
import com.nortazo.tamarind.model.event.OnDownloadingFileShowNotificationEvent;
import com.nortazo.tamarind.model.event.OnExitAppEvent;
import com.nortazo.tamarind.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.tamarind.model.event.OnLoginSuccessEvent;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.model.event.OnNewCommentEvent;
import com.nortazo.tamarind.model.event.OnNewDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnNewErrorReportEvent;
import com.nortazo.tamarind.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.tamarind.model.event.OnNewSignInEmailEvent;
import com.nortazo.tamarind.model.event.OnNextDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnOpenBookFailedEvent;
import com.nortazo.tamarind.model.event.OnOpenNotificationEvent;
import com.nortazo.tamarind.model.event.OnOpenQuoteEvent;
import com.nortazo.tamarind.model.event.OnPurchasesUpdatedEvent;
import com.nortazo.tamarind.model.event.OnQueryPurchaseStateEvent;
import com.nortazo.tamarind.model.event.OnReceiveDataNotificationEvent;
import com.nortazo.tamarind.model.event.OnReloadBillingServiceEvent;
import com.nortazo.tamarind.model.event.OnRequestLoginGoogleDriveSilentEvent;
import com.nortazo.tamarind.model.event.OnRestartMainActivityEvent;
import com.nortazo.tamarind.model.event.OnRestartR23HelperEvent;
import com.nortazo.tamarind.model.event.OnRestartR23ServerEvent;
import com.nortazo.tamarind.model.event.OnRestoreFailedEvent;
import com.nortazo.tamarind.model.event.OnRestoreSuccessfulEvent;
import com.nortazo.tamarind.model.event.OnSaveAcknowledgePurchaseEvent;
import com.nortazo.tamarind.model.event.OnSaveErrorLogEvent;
import com.nortazo.tamarind.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.tamarind.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.tamarind.model.event.OnSaveLastAdsShowingTimeEvent;
import com.nortazo.tamarind.model.event.OnSavePurchaseHistoryEvent;
import com.nortazo.tamarind.model.event.OnSaveSuggestionBookEvent;
import com.nortazo.tamarind.model.event.OnSaveUserBackupEvent;
import com.nortazo.tamarind.model.event.OnSaveUserRestoreEvent;
import com.nortazo.tamarind.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.tamarind.model.event.OnShowRewardAdsDoneEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnSubscriptionPlanRequiredEvent;
import com.nortazo.tamarind.model.event.OnTranslateEvent;
import com.nortazo.tamarind.model.event.OnUpdateCollectionEvent;
import com.nortazo.tamarind.model.event.OnUpdateCommentCountEvent;
import com.nortazo.tamarind.model.event.OnUpdateCommentEvent;
import com.nortazo.tamarind.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.tamarind.model.event.OnUpdateLastReadBookDataEvent;
import com.nortazo.tamarind.model.event.OnUpdateQuoteEvent;
import com.nortazo.tamarind.model.event.OnUpdateReviewEvent;
import com.nortazo.tamarind.model.event.OnUpdateUnreadNotificationCountEvent;
import com.nortazo.tamarind.model.event.OnUploadUserBackupEvent;
import com.nortazo.tamarind.model.fcm.FcmTopic;
import com.nortazo.tamarind.model.subscriptionplan.AcknowledgePurchaseLocalState;
import com.nortazo.tamarind.r23.R23Helper;
import com.nortazo.tamarind.r23.R23ServerHolder;
import com.nortazo.tamarind.receiver.network.NetworkChangeReceiver;
import com.nortazo.tamarind.repository.AcknowledgePurchaseRepository;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.repository.SuggestionBookRepository;
import com.nortazo.tamarind.service.BillingService;
import com.nortazo.tamarind.service.BookCacheService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.DownloadFileWorker;
import com.nortazo.tamarind.service.DownloadFileWorkerService;
import com.nortazo.tamarind.service.FavouriteCategoryService;
import com.nortazo.tamarind.service.FavouriteSubjectService;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.LangService;
import com.nortazo.tamarind.service.MyFirebaseDataBackgroundHandler;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.service.RealtimeServiceFactory;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.service.ThemeService;
import com.nortazo.tamarind.service.UserProfileService;
import com.nortazo.tamarind.service.UserService;
import com.nortazo.tamarind.ui.activity.backup.BackupActivity;
import com.nortazo.tamarind.ui.activity.backup.BackupWorker;
import com.nortazo.tamarind.ui.activity.backup.BackupWorkerService;
import com.nortazo.tamarind.ui.activity.backup.DriveServiceHelper;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.QuoteDialog;
import com.nortazo.tamarind.ui.ads.AppOpenManager;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.home.all.AllFragment;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.DeviceInfoUtils;
import com.nortazo.tamarind.utils.DeviceUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.FilenameUtils;
import com.nortazo.tamarind.utils.FullscreenAdsUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.ZipManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.readium.r2.testapp.domain.OnCreateQuoteR23Event;

public class MyApplication extends Application {

    private static final Random adsRandom = new Random();
    /**
     * Static so other classes can reach the instance; it is created in onCreate after initAds has
     * queued the ads SDK start.
     */
    public static AppOpenManager appOpenManager;
    /**
     * Set as the first step of onCreate. Until then, static readers of this field see null.
     */
    public static MyApplication myApplicationInstance;
    /**
     * Application context captured in onCreate and handed out by getAppContext(). The static
     * openBookQuote and every background thread below reach storage through it.
     */
    private static Context myContext;
    /**
     * Kept static so unregisterReceiver can find the instance that registerReceiver created. It
     * stays null if construction never ran.
     */
    private static NetworkChangeReceiver networkChangeReceiver;
    /**
     * Constructed with this Application when the field is initialised. It is started in onCreate
     * and stopped in onTerminate, and both calls log failures instead of rethrowing them.
     */
    private AudioWebServer androidWebServer = new AudioWebServer(this);

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance and context are assigned before anything else because getAppContext() is
        // read by the init calls below and by every delayed task queued later in this method.
        myApplicationInstance = this;
        myContext = getApplicationContext();

        // Theme, home settings and language are set up synchronously, before ads, messaging or the
        // server start, so they are in place by the time any activity is created.
        ThemeService.getInstance().initNightMode(myContext);
        HomeSettingService.getInstance().init(myContext);
        LangService.getInstance().initLang(myContext);

        // initAds only queues the SDK start on the main looper, so it runs after onCreate returns.
        // AppOpenManager is constructed right after, before that initialisation has happened.
        initAds();
        appOpenManager = new AppOpenManager(this);

        //Get FCM TOKEN
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // The token is only logged on success and not stored here. Storing a token goes
                // through OnAddFcmTokenEvent, which falls back to the saved LAST_FCM_TOKEN state
                // when the event carries none.
                if (!task.isSuccessful()) {
                    Log.w("TAMARIND", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String token = task.getResult();
                Log.d("TAMARIND", "FCM TOKEN: " + token);
            }
        });
        // Subscribes the device to the messaging topic named by the FcmTopic.all constant,
        // independently of the token request above.
        FirebaseMessaging.getInstance().subscribeToTopic(FcmTopic.all.name());

        // Paired with R23ServerHolder.onTerminate in onTerminate.
        R23ServerHolder.getInstance().onCreate(this);

        // Registration must come before any event below is posted. The delayed
        // OnRequestLoginGoogleDriveSilentEvent and the events posted by checkDevMode and
        // checkAndAckLocalPurchase are handled by this same object.
        EventBusUtils.register(this);
        registerReceiver();

        try {
            // The audio server listens on AudioWebServer.PORT; 5000 is its socket read timeout in
            // milliseconds. If start fails, for example because the port is taken, the error is only
            // logged and the app keeps running without it.
            androidWebServer.start(5000);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }

        // The delays are measured from this point: download service init at 500 ms, billing init
        // at 1000 ms, cancelling pending download tasks at 2000 ms, silent Drive sign-in at 7000
        // ms, then the dev-mode check and the local purchase acknowledgement at 10000 ms. Download
        // init therefore runs before billing even though it is written after it, and it always
        // precedes cancelPendingTask.
        new Handler(Looper.getMainLooper()).postDelayed(() -> BillingService.getInstance().init(getAppContext()), 1000);

        new Handler(Looper.getMainLooper()).postDelayed(() -> DownloadFileWorkerService.getInstance().init(getAppContext()), 500);

        new Handler(Looper.getMainLooper()).postDelayed(() ->
                DownloadFileWorkerService.getInstance().cancelPendingTask(), 2000);

        // Handled by the OnRequestLoginGoogleDriveSilentEvent subscriber, which performs the
        // sign-in request on its own thread.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                EventBusUtils.post(new OnRequestLoginGoogleDriveSilentEvent()), 7000);

        //AUTO ACTION: VERIFY DEVELOPMENT MODE
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkDevMode(), 10_000);

        //check and ack local purchase
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkAndAckLocalPurchase(), 10_000);

        // Writes the resume-ads lock and a start timestamp on a background thread, so the records
        // may land after onCreate has returned. clearLockShowAdsWhenResume in onTerminate removes
        // both keys.
        createLockShowAdsWhenResume();

        // Called synchronously on the main thread during startup.
        FileCacheUtils.prepareAudioIntro(MyApplication.getAppContext());

        turnOffStrictMode();
    }

    /**
     * Returns the context captured in onCreate, or null if called before onCreate has run. Static
     * so that the static openBookQuote and code outside this class can use it.
     */
    public static Context getAppContext() {
        return myContext;
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, which is the main thread when
     * this is called from onCreate. MobileAds.initialize is therefore deferred to a later
     * main-loop turn rather than run inline.
     */
    private void initAds() {
        new Handler().post(() ->
                MobileAds.initialize(MyApplication.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                }));
    }

    /**
     * Undoes onCreate: server holder, bus registration, network receiver, web server and the
     * resume-ads lock. Android calls onTerminate only in emulated process environments, so this
     * cleanup does not run when a device process is killed.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        R23ServerHolder.getInstance().onTerminate();

        EventBusUtils.unregister(this);
        unregisterReceiver();

        try {
            androidWebServer.stop();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }

        clearLockShowAdsWhenResume();
    }

    /**
     * Drops Glide's in-memory caches. Any error is logged so a failure here cannot crash the
     * low-memory callback.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            Glide.get(this).clearMemory();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Passes the system trim level through so Glide decides how much of its memory cache to
     * release. Errors are logged only.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        try {
            Glide.get(this).trimMemory(level);
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * This no-argument helper wraps Context.registerReceiver(receiver, filter). The filter covers
     * three broadcasts: Wi-Fi network state, Wi-Fi enabled state and general connectivity changes.
     * If registration throws after the receiver has been built, the field is still set, and the
     * later unregister failure is caught and logged.
     */
    private void registerReceiver() {
        try {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, filter);
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * The null check skips unregistering when registerReceiver never created a receiver. Other
     * failures, such as the receiver never having been registered, are caught and logged.
     */
    private void unregisterReceiver() {
        try {
            if (networkChangeReceiver != null) {
                unregisterReceiver(networkChangeReceiver);
            }
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    public void turnOffStrictMode() {
    }


    /**
     * Both conditions must hold: the remote setting enabling the check, and developer settings
     * being on for the device. Because this runs 10 s after onCreate and the exit is posted 8 s
     * after the toast, the process ends about 18 s after start in that case. If either condition
     * is false, nothing happens.
     */
    private void checkDevMode() {
        try {
            if (ConfigCacheService.getSettingEnableVerifyDevMode() && DeviceUtils.isDevelopmentSettingsEnabled(getAppContext())) {
                EventBusUtils.post(new OnShowToastEvent("title_exit_when_dev_mode", CuteToast.ERROR));
                // The delay leaves the error toast on screen before OnExitAppEvent ends the
                // process with Runtime.exit(0).
                new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnExitAppEvent()),  8000);
            }
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * A new service object is built per event; nothing is kept between calls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFavouriteCategoryEvent data) {
        new FavouriteCategoryService().saveFavouriteCategory(data);
    }

    /**
     * Same pattern as the category handler: a fresh service per event handles the save.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveFavouriteSubjectEvent data) {
        new FavouriteSubjectService().saveFavouriteSubject(data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenBookFailedEvent data) {
        //CLEAN CACHE IF FILE CORRUPTED
        if (StringUtils.isNotBlank(data.getFilePath())) {
            // The reader names the file as a file:// URI; a plain path parses to itself.
            FileCacheUtils.deleteFile(android.net.Uri.parse(data.getFilePath()).getPath());
        }
    }

    /**
     * An empty list returns early. Each path is then passed to FileCacheUtils.deleteFile in list
     * order on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFilesEvent data) {
        if (CollectionUtils.isEmpty(data.getFilePaths())) {
            return;
        }

        for (String path : data.getFilePaths()) {
            FileCacheUtils.deleteFile(path);
        }
    }

    /**
     * Deletes by key prefix, so every stored top and recent related list for the USER_COLLECTION
     * related type goes, whatever suffix each key carries. Runs synchronously on the calling
     * thread, and any error is logged.
     */
    private void deleteUserCollectionCache() {
        try {
            StateRepository stateRepository = new StateRepository(getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION);
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Removes every state record whose key begins with the day-chart prefix. It is called only
     * from the add-favourite handler.
     */
    private void deleteChartCache() {
        try {
            StateRepository stateRepository = new StateRepository(getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_top_day_");
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Updating, creating or deleting a collection all invalidate the same cached
     * related-collection lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent data) {
        deleteUserCollectionCache();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreatedCollectionEvent data) {
        deleteUserCollectionCache();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletedCollectionEvent data) {
        deleteUserCollectionCache();
    }

    /**
     * Records a "true" flag under HAD_FAVOURITE_BOOK_<bookId>; OnDeleteBookFavouriteEvent deletes
     * the same key. The day-chart cache and the user cache are cleared after the flag is saved,
     * and an exception in any step skips the steps after it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteBookEvent data) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            String stateId = "HAD_FAVOURITE_BOOK_" + data.getBookId();
            RealmState realmState = new RealmState(stateId, Boolean.TRUE.toString());
            stateRepository.save(realmState);

            deleteChartCache();

            clearUserCacheData();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Stores the suggested book id, then clears the cache entry named "LAST_DATA_SUGGESTION".
     * MainActivity.mainActivityInstance is passed as the context for that clear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveSuggestionBookEvent data) {
        try {
            SuggestionBookRepository suggestionBookRepository = new SuggestionBookRepository(getAppContext().getApplicationContext());
            RealmSuggestionBook realmSuggestionBook = new RealmSuggestionBook(data.getBookId());
            suggestionBookRepository.save(realmSuggestionBook);

            // If the main activity instance is unusable here, the error is caught after the
            // suggestion has already been saved.
            BookCacheService.getInstance().clearCacheData(MainActivity.mainActivityInstance, "LAST_DATA_SUGGESTION");
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps a most-recent-first list of read books, at most PAGE_SIZE_20 long, under
     * "LAST_DATA_READING_BOOK". The current book id is also saved separately under
     * LAST_DATA_READING_BOOK_ID. With a cached list [A, B, C] and B opened, the result is [B, A,
     * C].
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateLastReadBookDataEvent data) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            RealmState realmState = new RealmState("LAST_DATA_READING_BOOK_ID", data.getBook().getId());
            stateRepository.save(realmState);

            Page<Book> page = BookCacheService.getInstance().loadCacheData(getAppContext(), "LAST_DATA_READING_BOOK", new TypeToken<List<Book>>() {
            });

            List<Book> books;
            // A missing cache entry starts an empty list, so the first book read becomes a
            // one-element list.
            if (page == null) {
                books = new ArrayList<>();
            } else {
                books = page.getRows();
            }

            // List.remove(Object) uses Book.equals and removes only the first match. That is
            // enough as long as the list never holds duplicates, which this insert-after-remove
            // step keeps true.
            if (books.contains(data.getBook())) {
                books.remove(data.getBook());
            }

            // The newest book is inserted at index 0, which gives the list its recency order.
            books.add(0, data.getBook());
            List<Book> newBooks = books;

            // With 20 cached books plus the new one, the size is 21, so subList(0, 20) drops the
            // oldest entry at index 20. The view is saved immediately, before the backing list
            // could change.
            if (books.size() > Const.PAGE_SIZE_20) {
                newBooks = books.subList(0, Const.PAGE_SIZE_20);
            }
            BookCacheService.getInstance().saveCacheData(getAppContext(), "LAST_DATA_READING_BOOK", newBooks);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Clears AllFragment.lastTimeContinuousReading before editing the list. removeIf compares ids,
     * not Book.equals, so every entry with that id is removed. An empty result clears the cache
     * key entirely rather than saving an empty list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteOneReadBookEvent data) {
        try {
            // Setting it to 0L discards whatever timestamp AllFragment last stored in this static
            // field.
            AllFragment.lastTimeContinuousReading = 0L;

            Page<Book> page = BookCacheService.getInstance().loadCacheData(getAppContext(), "LAST_DATA_READING_BOOK", new TypeToken<List<Book>>() {
            });

            List<Book> books;
            if (page == null) {
                books = new ArrayList<>();
            } else {
                books = page.getRows();
            }

            // Matching is by id only: two Book objects with the same id but different other fields
            // are both removed.
            books.removeIf(book -> book.getId().equals(data.getBookId()));

            if (CollectionUtils.isEmpty(books)) {
                BookCacheService.getInstance().clearCacheData(getAppContext(), "LAST_DATA_READING_BOOK");
            } else {
                BookCacheService.getInstance().saveCacheData(getAppContext(), "LAST_DATA_READING_BOOK", books);
            }
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Unlike the by-id handler above, this one matches with Book.equals and removes a single
     * entry. It returns without writing when the book is absent, and saves the list even when
     * removal leaves it empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteReadBookDataEvent data) {
        try {

            Page<Book> page = BookCacheService.getInstance().loadCacheData(getAppContext(), "LAST_DATA_READING_BOOK", new TypeToken<List<Book>>() {
            });

            List<Book> books;
            if (page == null) {
                books = new ArrayList<>();
            } else {
                books = page.getRows();
            }

            // An absent book, including the empty list built when nothing was cached, ends the
            // handler with no storage write.
            if (!books.contains(data.getBook())) {
                return;
            }

            books.remove(data.getBook());
            BookCacheService.getInstance().saveCacheData(getAppContext(), "LAST_DATA_READING_BOOK", books);
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Marks one notification as read by saving "true" under
     * LAST_NOTIFICATION_READ_FLAG_<notificationId>. The write runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenNotificationEvent data) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            String stateId = "LAST_NOTIFICATION_READ_FLAG_" + data.getNotification().getId();
            RealmState realmState = new RealmState(stateId, Boolean.TRUE.toString());
            stateRepository.save(realmState);
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Shows the combined count on the badge at once and stores the split counts: tab 0 for system
     * and tab 1 for user. With count 5, system 3 and user 2, the badge shows 5 and the records
     * hold "3" and "2". After 20 s the badge is set to 0, while the stored tab counts are left as
     * they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateUnreadNotificationCountEvent data) {
        try {
            MainActivity.mainActivityInstance.updateUnreadNotificationCount(data.getCount());

            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            //SYSTEM
            RealmState realmState0 = new RealmState("LAST_NOTIFICATION_TAB_0", String.valueOf(data.getCountSystem()));
            stateRepository.save(realmState0);
            //USER
            RealmState realmState1 = new RealmState("LAST_NOTIFICATION_TAB_1", String.valueOf(data.getCountUser()));
            stateRepository.save(realmState1);

            // The delayed reset has its own try block because it runs after this handler has
            // returned, where the outer catch no longer applies.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    MainActivity.mainActivityInstance.updateUnreadNotificationCount(0L);
                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }, 20_000);

        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Passes the notification data key to BookCacheService with the main activity as context; how
     * the key is matched is up to clearCacheData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnClearNotificationCacheEvent data) {
        try {
            BookCacheService.getInstance().clearCacheData(MainActivity.mainActivityInstance, "LAST_NOTIFICATION_DATA_");
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Re-runs R23Helper.onCreate against the main activity. openBookQuote posts this event when a
     * book open reports result code 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartR23HelperEvent data) {
        try {
            R23Helper.getInstance().onCreate(MainActivity.mainActivityInstance);
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * The remote deletes run on a new thread so the main thread does not wait on the network.
     * Comments are deleted before reviews inside one try block, so if the comment delete throws,
     * the review delete is not attempted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentsByUserEvent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.deleteCommentsByUser(data.getUserId());
                    newsSearchService.deleteReviewsByUser(data.getUserId());
                }catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * The event is already delivered on the main thread. Posting again to the main looper defers
     * showing the dialog until the current dispatch has finished. The event's activity must be a
     * FragmentActivity; otherwise the cast throws and is logged, and no dialog appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAskShowRewardAdsEvent data) {
        try {
            // Extras and meta are handed to the dialog unchanged. In the quote flow they carry
            // BOOK_ID, QUOTE and ACTIVITY, which the OnShowRewardAdsDoneEvent handler reads back.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        RewardAdsBottomDialog rewardAdsBottomDialog = new RewardAdsBottomDialog(data.getActivity(), data.getAdsType(), data.getBookId(), data.getChapter());
                        rewardAdsBottomDialog.setAdsExtras(data.getExtras());
                        rewardAdsBottomDialog.setAdsMeta(data.getMeta());
                        rewardAdsBottomDialog.show(((FragmentActivity)data.getActivity()).getSupportFragmentManager(), "rewardAdsDialog");
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            });
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Defers to the next main-loop turn and then lets MainActivity show the interstitial with the
     * event's extras and meta. Any failure, including a missing activity instance, is logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowInterstitialAdsEvent data) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainActivity.mainActivityInstance.showInterstitial(data.getExtras(), data.getMeta());
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            });
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * The key has no separator between prefix and id: book "42" gives "HAS_READING42".
     * openBookQuote builds the same form when it marks a book as being read. The existence check
     * avoids a delete call when there is no record.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteHasReadingBookEvent data) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            // Must stay in the same form as the key written in openBookQuote, or this delete would
            // miss the record.
            String stateId = "HAS_READING" + data.getBookId();
            if (stateRepository.isExists(stateId)) {
                stateRepository.delete(stateId);
            }
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Deletes per-user cached lists and counters on a new thread, so callers return before the
     * deletes finish. It is used by the favourite add and delete handlers, the reading-status
     * change handler and logout.
     */
    private void clearUserCacheData() {
        try {
            new Thread(() -> {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    // The "LAST_DATA_USER_FAVOURITE" prefix also matches keys starting
                    // "LAST_DATA_USER_FAVOURITE_COUNT", so those are already gone when the next
                    // line runs. The second call then matches no records.
                    stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE");
                    stateRepository.deleteBeginsWith("LAST_DATA_USER_FAVOURITE_COUNT");
                    stateRepository.deleteBeginsWith("BOOK_REVIEW_COUNT_");
                    stateRepository.deleteBeginsWith("REALTIME_COMMENT_READ_");
                    stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                    stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Reloads billing through an event, refreshes the account icon, saves the sign-in kind, checks
     * the subscription plan and saves the user profile 2 s later. For an email sign-in, an info
     * toast is shown 5 s after login and the app restarts 5 s after that, about 10 s after login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoginSuccessEvent data) {
        try {
            // Handled by the OnReloadBillingServiceEvent subscriber, which calls
            // BillingService.init with the application context.
            EventBusUtils.post(new OnReloadBillingServiceEvent());

            MainActivity.mainActivityInstance.updateNavAccountIcon();

            //SAVE IS_SIGNIN_EMAIL
            new Thread(() -> {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    // The boolean becomes the text "true" or "false" under IS_SIGNIN_EMAIL. It is
                    // written on a separate thread while the main thread carries on with the
                    // subscription check.
                    RealmState realmState = new RealmState("IS_SIGNIN_EMAIL", Boolean.valueOf(data.isSignInEmail()).toString());
                    stateRepository.save(realmState);
                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }).start();

            //AFTER LOGIN RUN CHECK SUBSCRIPTION PLAN
            SubscriptionPlanService.getInstance(MainActivity.mainActivityInstance).runCheck();

            //SAVE CURRENT USER PROFILE
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    UserProfileService.getInstance().addUserProfile();
                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }, 2000);

            // Nested delays rather than a single 10 s post, so the restart notice is on screen for
            // 5 s before OnRestartMainActivityEvent relaunches the task and ends the process.
            if (data.isSignInEmail()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        EventBusUtils.post(new OnShowToastEvent("title_restart_when_login_email", CuteToast.INFO));

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            EventBusUtils.post(new OnRestartMainActivityEvent());
                        }, 5000);
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }, 5000);
            }
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Order matters for billing: the plan state is reset and the client connection is stopped
     * before the reload event starts billing again, this time without a signed-in user. Per-user
     * state cleanup follows in runAfterLogout and clearUserCacheData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent data) {
        try {
            // Clears the static subscription state held in memory. runAfterLogout separately
            // deletes the stored whitelist and registered-product records.
            SubscriptionPlanService.reset();

            // Called before the reload event so that BillingService.init runs against a connection
            // that has already been stopped.
            BillingService.getInstance().stopConnection();

            EventBusUtils.post(new OnReloadBillingServiceEvent());

            MainActivity.mainActivityInstance.updateNavAccountIcon();

            runAfterLogout();

            clearUserCacheData();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Removes stored state tied to the signed-in user on a background thread: comment likes, daily
     * backup flags, the last FCM token, the plan whitelist and the registered product. The backup
     * cancel event and the Drive sign-out run on the main thread without waiting for those
     * deletes.
     */
    private void runAfterLogout() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());

                        //HAS_COMMENT_LIKED
                        stateRepository.deleteBeginsWith("HAS_COMMENT_LIKED_");
                        stateRepository.deleteBeginsWith("BACKUP_AUTO_DAILY_ENABLE_");
                        stateRepository.deleteBeginsWith("BACKUP_AUTO_DAILY_HAS_RUN");

                        stateRepository.deleteBeginsWith("LAST_FCM_TOKEN");

                        //SUBSCRIPTION_PLAN_IN_WHITELIST
                        stateRepository.deleteBeginsWith("SUBSCRIPTION_PLAN_IN_WHITELIST");

                        stateRepository.deleteBeginsWith("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT");
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();

            // Handled by the OnCancelBackupScheduleEvent subscriber, which cancels the unique
            // WorkManager job "dailyBackupJob".
            EventBusUtils.post(new OnCancelBackupScheduleEvent());

            // The sign-out call is made after the background deletes have been started, not after
            // they finish.
            BackupActivity.requestSignOutSlient();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * New, updated and deleted comments share one cache invalidation keyed by the event's book id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewCommentEvent data) {
        clearCommentData(data.getBookId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentEvent data) {
        clearCommentData(data.getBookId());
    }

    /**
     * The comment id is also used as a review id. This matches OnUpdateReviewEvent, which stores
     * each review as a Comment with the review's own id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteCommentEvent data) {
        clearCommentData(data.getBookId());

        // Runs on its own thread, in parallel with the cache clearing started on the line above.
        tryDeleteReview(data.getCommentId());
    }

    /**
     * The public and own comment lists are removed for every book by prefix. The per-book comment
     * and review-count keys are deleted by exact key, and only when a book id is given. Everything
     * runs on a new thread.
     */
    private void clearCommentData(String bookId) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
                        stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");

                        // A null or blank id skips the per-book deletes but still clears the
                        // shared lists above.
                        if (StringUtils.isNotBlank(bookId)) {
                            stateRepository.delete("LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + bookId);
                            stateRepository.delete("BOOK_REVIEW_COUNT_" + bookId);
                        }
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * The setting is checked on the main thread, and when it is off nothing is pushed. Otherwise
     * the comment goes to the realtime service on a new thread. OnUpdateReviewEvent posts this
     * event after adding a new review.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewRealtimeCommentEvent data) {
        try {
            // Read on every event, so a changed remote setting applies to the next comment without
            // a restart.
            if (!ConfigCacheService.getSettingEnableSaveCommentInRealtimeDb()) {
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealtimeServiceFactory.pickService().pushNewComment(data.getComment());
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Drops all cached error-report history entries so the next read rebuilds them; the new-report
     * handler below does the same.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteErrorReportEvent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    stateRepository.deleteBeginsWith("LAST_ERROR_REPORT_HISTORY");
                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }
        }).start();
    }

    /**
     * The remote delete goes to the Firebase-backed news service on a new thread. Errors are
     * logged and are not reported to the poster.
     */
    private void tryDeleteReview(String reviewId) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsSearchService.deleteReview(reviewId);
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * A new report makes the cached history stale, so every key under the history prefix is
     * deleted off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewErrorReportEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        stateRepository.deleteBeginsWith("LAST_ERROR_REPORT_HISTORY");
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Overwrites LAST_SIGNIN_EMAIL with the event's address on a new thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewSignInEmailEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        RealmState realmState = new RealmState("LAST_SIGNIN_EMAIL", data.getEmail());
                        stateRepository.save(realmState);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Saves a per-comment "true" flag under HAS_COMMENT_LIKED_<commentId>. Logout removes every
     * such key by prefix.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFavouriteCommentEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        String stateId = "HAS_COMMENT_LIKED_" + data.getCommentId();
                        RealmState realmState = new RealmState(stateId, Boolean.TRUE.toString());
                        stateRepository.save(realmState);
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Deletes the exact HAS_COMMENT_LIKED_<commentId> key written by the add handler above.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteFavouriteCommentEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        String stateId = "HAS_COMMENT_LIKED_" + data.getCommentId();
                        stateRepository.delete(stateId);
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * The remote star update and the cache clear run on separate threads with no ordering between
     * them. The cache can be cleared before the star count has been written remotely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddCommentStarEvent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addCommentStar(data.getCommentId(), data.getStarCount(), data.getPlus());
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

        //clear comment cache
        clearCommentData(data.getBookId());
    }

    /**
     * Unlike the top-level star handler, this one sends the parent id along with the child's id
     * and clears no comment cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddChildCommentStarEvent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addChildCommentStar(data.getParentCommentId(), data.getCommentId(), data.getStarCount(), data.getPlus());
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Stores a review as a Comment of type review with the same id. The review's name becomes the
     * content, and the time is set to now, including on edits. Edits update the existing comment.
     * New reviews are added and then pushed to the realtime store through
     * OnNewRealtimeCommentEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateReviewEvent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    Review review = data.getReview();

                    // Copying the review id into the comment lets a comment deletion remove the
                    // matching review through tryDeleteReview.
                    Comment comment = new Comment();
                    comment.setId(review.getId());
                    comment.setType(CommentType.review);
                    comment.setBookId(review.getBookId());
                    comment.setContent(review.getName());
                    comment.setUser(review.getUser());
                    comment.setTime(System.currentTimeMillis());
                    comment.setExtras(review.getExtras());
                    comment.setPublicAccess(review.getPublicAccess());

                    // Only the add path posts the realtime event, so edits never reach the
                    // realtime comment store from here.
                    if (data.isEdit()) {
                        newsSearchService.updateComment(comment);
                    } else {
                        newsSearchService.addComment(comment);

                        EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }

                // A separate try block, so the cached review data is deleted even when the remote
                // write above has failed.
                try {
                    //DELETE REVIEW CACHE DATA
                    String stateId = "REVIEW_DATA_" + data.getReview().getId();
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    stateRepository.delete(stateId);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

    }

    /**
     * Opens the quote dialog for text selected in the reader. The book is rebuilt from the JSON
     * stored under LAST_BOOK_NAVIGATE, and the event's context must be a FragmentActivity or the
     * cast error is logged and no dialog shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreateQuoteR23Event data) {
        try {
            // The event context is cast here because the dialog needs a support FragmentManager.
            FragmentActivity mainContext = (FragmentActivity) data.getContext();

            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            // Assumes the reader flow stored the last navigated book before raising the quote
            // event. The JSON is converted with a Gson TypeToken for Book.
            String bookData = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            Book book = JsonUtils.jsonToObject(bookData, new TypeToken<Book>() {
            });

            QuoteDialog quoteDialog = new QuoteDialog(mainContext, book);
            quoteDialog.setQuoteContent(data.getContent());
            quoteDialog.setQuoteLocator(data.getLocator());

            // Not cancelable, so the dialog can't be dismissed by tapping outside it or pressing
            // back.
            quoteDialog.setCancelable(false);
            quoteDialog.show(mainContext.getSupportFragmentManager(), "quoteDialog");

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Error logging is off unless the remote setting is present and true. When enabled, an
     * ErrorLog with a fresh UUID, the current time and device, user and version extras is built
     * and sent on a new thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveErrorLogEvent data) {
        boolean enable_send_error_report = false;
        // A missing setting key leaves the flag false, so nothing is sent by default.
        if (ConfigCacheService.hasSettingKey("SETTING_COLLECT_ERROR_LOG")) {
            enable_send_error_report = (Boolean) ConfigCacheService.getSettingValue("SETTING_COLLECT_ERROR_LOG");
        }
        if (!Boolean.valueOf(enable_send_error_report)) {
            return;
        }

        // Device details, the current user and the version are collected on the worker thread,
        // together with the remote write.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ErrorLog errorLog = new ErrorLog();
                    errorLog.setId(UUID.randomUUID().toString());
                    errorLog.setType(data.getType());
                    errorLog.setLog(data.getLog());
                    errorLog.setTime(System.currentTimeMillis());

                    Map<String, Object> extras = new HashMap<>();
                    // Three extras are attached under fixed keys: DEVICE_INFO, USER_INFO and
                    // VERSION_CODE.
                    extras.put("DEVICE_INFO", DeviceInfoUtils.getDetails());
                    extras.put("USER_INFO", UserService.getInstance().getCurrentUser());
                    extras.put("VERSION_CODE", AppUtils.getVersion());
                    errorLog.setExtras(extras);

                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    service.addErrorLog(errorLog);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Re-runs BillingService.init with the application context. Login, logout and the 1 s startup
     * post all lead here or to the same call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReloadBillingServiceEvent data) {
        try {
            BillingService.getInstance().init(getAppContext());
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Sends the purchase history record to the remote service on a new thread. Failures are only
     * logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSavePurchaseHistoryEvent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addUserPurchaseHistory(data.getUserPurchaseHistory());
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * The registered product is kept both in memory and in storage. A present id is saved under
     * SUBSCRIPTION_PLAN_REGISTERED_PRODUCT, and an empty Optional deletes that key, so the stored
     * record follows the current plan.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSubscriptionProductsEvent data) {
        try {
            SubscriptionPlanService.setRegisteredProduct(data.getRegisteredProductId());

            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            // An empty Optional means no active registered product.
            if (data.getRegisteredProductId().isPresent()) {
                RealmState state = new RealmState("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT", data.getRegisteredProductId().get());
                stateRepository.save(state);
            } else {
                stateRepository.delete("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT");
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only two billing response codes give the user feedback: user cancelled, shown as a sad
     * toast, and feature not supported, shown as a warning. Every other code is ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBillingResultErrorEvent data) {
        try {
            int responseCode = data.getBillingResult().getResponseCode();
            // The switch reads the response code from the BillingResult carried by the event.
            switch (responseCode) {
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    EventBusUtils.post(new OnShowToastEvent("title_subscription_plan_user_cancel", CuteToast.SAD));
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    //Requested feature is not supported by Play Store on the current device.
                    EventBusUtils.post(new OnShowToastEvent("title_subscription_plan_feature_not_supported", CuteToast.WARN));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Asks BillingService to query current purchases and update local state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnQueryPurchaseStateEvent data) {
        try {

            BillingService.getInstance().getAndUpdatePurchases();

        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Errors are shown only to a signed-in user. With no current user the event is dropped, so no
     * purchase error toast appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBillingPurchaseErrorEvent data) {
        try {
            // The user check runs first, so the toast event is never built for a signed-out user.
            if (UserService.getInstance().getCurrentUser() == null) {
                return;
            }

            EventBusUtils.post(new OnShowToastEvent(data.getMsgId(), data.getType()));
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Passes the whole event through to BillingService without any handling here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPurchasesUpdatedEvent data) {
        BillingService.getInstance().doProcessPurchasesUpdate(data);
    }

    /**
     * Retries acknowledgement for stored purchases not yet marked done. It reads only the first
     * page, page 0 with PAGE_SIZE_10 rows, so records past that page wait for a later run. Each
     * pending purchase gets its own OnDoAcknowledgePurchaseEvent.
     */
    private void checkAndAckLocalPurchase() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(getAppContext().getApplicationContext());
                        // Page 0 with PAGE_SIZE_10 rows: with 12 stored purchases, only the first
                        // 10 are checked on this run.
                        Page<RealmAcknowledgePurchase> purchasePage = acknowledgePurchaseRepository.getAll(0, Const.PAGE_SIZE_10);
                        for (RealmAcknowledgePurchase purchase : purchasePage.getRows()) {
                            if (AcknowledgePurchaseLocalState.done.name().equals(purchase.getSate())) {
                                continue;
                            }
                            // Posted from this background thread; the subscriber's MAIN thread
                            // mode puts its work back on the main thread.
                            EventBusUtils.post(new OnDoAcknowledgePurchaseEvent(purchase.getOrderId(), purchase.getPurchaseToken()));
                        }
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Tracks acknowledgement state per order id. A record already marked done ends the handler. A
     * new or waiting order is saved, or overwritten, as waiting, and acknowledgement is attempted
     * 5 s later. If that fails, the record stays waiting and the startup check retries it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveAcknowledgePurchaseEvent data) {
        try {
            String orderId = data.getOrderId();
            AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(getAppContext().getApplicationContext());
            // Only a record that exists and is marked done ends the handler here. An existing
            // waiting record is overwritten below with the event's token.
            if (acknowledgePurchaseRepository.isExists(orderId)) {
                Optional<RealmAcknowledgePurchase> value = acknowledgePurchaseRepository.getById(orderId);
                if (value.isPresent() && AcknowledgePurchaseLocalState.done.name().equals(value.get().getSate())) {
                    return;
                }
            }

            RealmAcknowledgePurchase acknowledgePurchase = new RealmAcknowledgePurchase();
            acknowledgePurchase.setOrderId(data.getOrderId());
            acknowledgePurchase.setPurchaseToken(data.getPurchaseToken());
            // Every new or retried record starts as waiting and becomes done only through the
            // success callback in the acknowledge handler.
            acknowledgePurchase.setSate(AcknowledgePurchaseLocalState.waiting.name());
            acknowledgePurchaseRepository.save(acknowledgePurchase);

            // The 5 s delay separates saving the record from the acknowledge call.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBusUtils.post(new OnDoAcknowledgePurchaseEvent(data.getOrderId(), data.getPurchaseToken()));
            }, 5000);

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * BillingService reports the outcome through a Handler on the main looper. A message with what
     * == 0 marks the stored order done, and any other value leaves it waiting for the next retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDoAcknowledgePurchaseEvent data) {
        try {
            // The order id and purchase token come straight from the event. The same pair was
            // saved as waiting by the save handler or found pending by the startup check.
            BillingService.getInstance().acknowledgePurchaseLocal(data.getOrderId(), data.getPurchaseToken(), new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    try {
                        //done
                        if (message.what == 0) {
                            // A fresh repository is built inside the callback. The order is moved
                            // to done by updateState using the order id captured from the event.
                            AcknowledgePurchaseRepository acknowledgePurchaseRepository = new AcknowledgePurchaseRepository(getAppContext().getApplicationContext());
                            acknowledgePurchaseRepository.updateState(data.getOrderId(), AcknowledgePurchaseLocalState.done.name());
                        }
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                    // Returning false means the Handler's own handleMessage is still called after
                    // this callback.
                    return false;
                }
            }));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    //LISTEN ALL EVENT SHOW TOAST
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowToastEvent data) {
        // A language key takes priority and is shown through AppToast.showDialog. Only when msgId
        // is blank is the raw msg text shown. If both are blank, no toast appears. Both paths use
        // MainActivity.mainActivityInstance, and failures there are logged.
        try {
            //KEY IN LANG JSON > VALUE
            if (StringUtils.isNotBlank(data.getMsgId())) {
                AppToast.showDialog(MainActivity.mainActivityInstance, data.getMsgId(), data.getType());
            } else {
                //RAW MESSAGE
                if (StringUtils.isNotBlank(data.getMsg())) {
                    AppToast.showDialogByMsg(MainActivity.mainActivityInstance, data.getMsg(), data.getType());
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDetectLowMemoryEvent data) {
        try {
            GlideConst.isLowMemoryMode();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves the device token remotely on a new thread. A blank event token falls back to the
     * stored LAST_FCM_TOKEN, and if that is blank too nothing is sent. The record id is the MD5
     * hash of the token, so the same token always maps to the same record id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddFcmTokenEvent data) {
        //FCM TOKEN
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blank covers null, empty and whitespace-only strings, through
                    // StringUtils.isBlank.
                    String token = data.getToken();
                    if (StringUtils.isBlank(token)) {
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        token = stateRepository.getValueById("LAST_FCM_TOKEN");
                    }

                    if (StringUtils.isBlank(token)) {
                        return;
                    }

                    UserToken userToken = new UserToken();
                    // Hashing gives a fixed-length id that depends only on the token. Posting the
                    // same token twice targets the same id.
                    userToken.setId(DataUtils.MD5Hash(token));
                    userToken.setToken(token);
                    // Only the current user's id object is attached, turned into a map by
                    // JsonUtils.
                    userToken.setUserInfo(JsonUtils.objectToMap(UserService.getInstance().getCurrentUserOnlyId()));
                    userToken.setTime(System.currentTimeMillis());

                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    newsSearchService.addUserToken(userToken);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Builds a task-clearing intent for the package's launch activity and starts it, then ends the
     * process, so the app comes back in a fresh process. If the package has no launch intent,
     * getComponent throws, the error is logged and the process keeps running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartMainActivityEvent data) {
        try {
            // makeRestartActivityTask creates an intent that clears the current task and starts
            // the given component as its root.
            Intent i = Intent.makeRestartActivityTask(getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName())
                    .getComponent());
            startActivity(i);
            // Exit status 0. Code after this point never runs once the call succeeds.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Ends the process directly with status 0; checkDevMode posts this event 8 s after its warning
     * toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnExitAppEvent data) {
        try {
            Runtime.getRuntime().exit(0);
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Removes the HAD_FAVOURITE_BOOK_<bookId> flag written by the add-favourite handler, then
     * clears the user cache. Unlike the add path, the day-chart cache is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookFavouriteEvent data) {
        try {
            StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
            String stateId = "HAD_FAVOURITE_BOOK_" + data.getBookId();
            stateRepository.delete(stateId);

            clearUserCacheData();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * A reading-status change only needs the per-user cached lists cleared, which runs in the
     * background.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeFavouriteBookReadingStatusEvent data) {
        try {
            clearUserCacheData();
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Saves the lock flag "true" and the current time in milliseconds on a new thread. onCreate
     * calls it once per process start.
     */
    public void createLockShowAdsWhenResume() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    RealmState lockState = new RealmState("SHOW_ADS_WHEN_RESUME_LOCK", Boolean.TRUE.toString());
                    stateRepository.save(lockState);

                    RealmState lastShowTimeState = new RealmState("LAST_SHOW_ADS_WHEN_RESUME_TIME", Long.valueOf(System.currentTimeMillis()).toString());
                    stateRepository.save(lastShowTimeState);
                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }
        }).start();
    }

    /**
     * Deletes the two records written by createLockShowAdsWhenResume on a background thread.
     * onTerminate calls it.
     */
    public void clearLockShowAdsWhenResume() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                    stateRepository.delete("SHOW_ADS_WHEN_RESUME_LOCK");
                    stateRepository.delete("LAST_SHOW_ADS_WHEN_RESUME_TIME");
                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }
        }).start();
    }

    /**
     * Forwards the data payload of a push notification to the background handler together with the
     * application context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReceiveDataNotificationEvent data) {
        try {
            MyFirebaseDataBackgroundHandler.getInstance().onMessageReceived(getAppContext().getApplicationContext(), data.getData());
        } catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Shows the plan-required sheet on the event's activity, falling back to the main activity
     * when the event has none. The chosen activity must be a FragmentActivity; otherwise the cast
     * fails, the error is logged and nothing is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSubscriptionPlanRequiredEvent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity;
                    // A null activity in the event is allowed and means "use the main activity".
                    if (data.getActivity() != null) {
                        activity = data.getActivity();
                    } else {
                        activity = MainActivity.mainActivityInstance;
                    }
                    RequiredSubsPlanBottomDialog bottomDialog = new RequiredSubsPlanBottomDialog(activity);
                    bottomDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "requiredSubsPlanBottomDialog");
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Deletes every downloading-file record for the book on a new thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeleteBookDownloadingFileEvent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(getAppContext().getApplicationContext());
                    downloadingFileRepository.deleteByBookId(data.getBookId());

                }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
            }
        }).start();
    }

    /**
     * Changes the remote comment count by the event's plus value, then updates the local count
     * cache for the same book. A given count is stored under BOOK_REVIEW_COUNT_<bookId>. A null
     * count deletes that key, so it is read again later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCommentCountEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        newsSearchService.addBookCommentCount(data.getBookId(), data.getPlus());

                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        String settingId = "BOOK_REVIEW_COUNT_" + data.getBookId();

                        // If the remote update above throws, this local step is skipped, because
                        // both steps share one try block.
                        if (data.getCount() != null) {
                            RealmState realmState = new RealmState(settingId, String.valueOf(data.getCount()));
                            stateRepository.save(realmState);
                        } else {
                            stateRepository.delete(settingId);
                        }
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * The event's id is set to the file id before it is queued, so one file maps to one event id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewDownloadingFileEvent data) {
        try {
            data.setEventId(data.getFile().getId());
            DownloadFileWorkerService.getInstance().addQueue(data);
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Starts at most one download per event by taking the head of DownloadFileWorker.QUEUE. An
     * empty queue gives null from poll, and nothing is scheduled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNextDownloadingFileEvent data) {
        try {
            // poll removes the value, so it is handed to exactly one work request even if several
            // of these events arrive.
            String queueValue = DownloadFileWorker.QUEUE.poll();
            if (queueValue != null) {
                OneTimeWorkRequest downloadBookWorkRequest = new OneTimeWorkRequest.Builder(DownloadFileWorker.class)
                        .setInputData(new Data.Builder().putString("EVENT_ID", queueValue).build())
                        .build();
                // For queue value "abc" the unique work name is "DOWNLOAD_WORKER_ID_abc".
                // OnCancelDownloadFileEvent cancels using the same prefix.
                String workerId = "DOWNLOAD_WORKER_ID_" + queueValue;

                // APPEND policy: if unfinished work with this name already exists, the new request
                // is chained to run after it instead of replacing it.
                WorkManager.getInstance(getAppContext()).enqueueUniqueWork(workerId, ExistingWorkPolicy.APPEND, downloadBookWorkRequest);
            }
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Passes the size update and the application context to the download service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadSizeEvent data) {
        DownloadFileWorkerService.getInstance().processUpdateDownloadSize(getAppContext(), data);
    }

    /**
     * Shows the progress notification for one download id through the download service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadingFileShowNotificationEvent data) {
        DownloadFileWorkerService.getInstance().showNotification(getAppContext(), data.getDownloadId());
    }

    /**
     * The backup notification is shown by BackupWorkerService with the application context; the
     * event carries nothing used here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupShowNotificationEvent data) {
        BackupWorkerService.getInstance().showNotification(getAppContext());
    }

    /**
     * Converts restore success into a success toast through OnShowToastEvent, which the toast
     * subscriber above displays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestoreSuccessfulEvent data) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_restore_successful", CuteToast.SUCCESS));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestoreFailedEvent data) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_backup_restore_backup_restore_failed", CuteToast.ERROR));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the restore for the given backup; isLatest is passed through to
     * BackupActivity.requestRestore.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDoRestoreEvent data) {
        try {
            BackupActivity.requestRestore(data.getUserBackup(), data.isLatest());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The silent sign-in runs on a new thread. onCreate posts this event 7 s after start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRequestLoginGoogleDriveSilentEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BackupActivity.requestSignInSilent();
                }
            }).start();
        }catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the current time in milliseconds under LAST_SHOW_ADS_TIME on a new thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveLastAdsShowingTimeEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String timeValue = String.valueOf(System.currentTimeMillis());
                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());
                        RealmState realmState = new RealmState("LAST_SHOW_ADS_TIME", timeValue);
                        stateRepository.save(realmState);
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Zips the database file and the reader file into one archive and hashes it. The archive is
     * uploaded to Drive while the thread blocks, and its file id, local path and hash are written
     * into the backup's extras. Saving is handed on through OnSaveUserBackupEvent. Any failure
     * along the way is logged, and no save event is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUploadUserBackupEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The backup service supplies three paths: the folder where the archive is
                        // written and the two files placed in it.
                        String zipDirFile = BackupWorkerService.getInstance().getDbDir();
                        String backupFile = BackupWorkerService.getInstance().getDbFile();
                        String readiumFile = BackupWorkerService.getInstance().getReadiumFile();
                        List<String> files = Arrays.asList(backupFile, readiumFile);

                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                        // The archive name is the localized format string filled with the backup
                        // id, so each backup gets its own file name.
                        String zipFileName = String.format(langUtils.getStringResourceByName("title_backup_restore_backup_db_file_name_gdrive"), data.getUserBackup().getId());
                        String zipFile = zipDirFile + File.separatorChar + zipFileName;

                        // The hash is computed after zipping and before upload, so it describes
                        // the exact bytes sent to Drive.
                        ZipManager.getInstance().zip(files, zipFile);
                        String fileHash = FilenameUtils.calcMd5Hash(zipFile);

                        // Tasks.await blocks until the upload finishes and rethrows its failure.
                        // It must not be called on the main thread, which is why this runs on its
                        // own thread.
                        String fileId = Tasks.await(DriveServiceHelper.getInstance().uploadNewFile(zipFileName, "application/zip", zipFile));

                        // The event's own backup object is changed in place; its extras map must
                        // be writable.
                        UserBackup savedUserBackup = data.getUserBackup();
                        savedUserBackup.getExtras().put("BACKUP_FILE_ID", fileId);
                        savedUserBackup.getExtras().put("BACKUP_PATH", zipFile);
                        savedUserBackup.getExtras().put("BACKUP_FILE_HASH", fileHash);

                        EventBusUtils.post(new OnSaveUserBackupEvent(savedUserBackup));
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Records a restore as a UserRestore with a fresh UUID, the backup's user and id, and extras
     * for the account, device, time and Drive file id. It is written under "latestRestore" to the
     * backup's remote document, but only for a registered subscription, and to the realtime store
     * only when the restore was of the latest backup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveUserRestoreEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UserBackup userBackup = data.getUserBackup();

                        Map<String, Object> extras = userBackup.getExtras();
                        // MapUtils.getString returns null for missing keys, so absent values are
                        // stored as null rather than throwing.
                        String fileId = MapUtils.getString(extras, "BACKUP_FILE_ID");
                        String googleAccId = MapUtils.getString(extras, "GOOGLE_ACC_ID");

                        UserRestore userRestore = new UserRestore();
                        userRestore.setId(UUID.randomUUID().toString());
                        userRestore.setUserId(userBackup.getUserId());
                        userRestore.setBackupId(userBackup.getId());
                        userRestore.setTime(System.currentTimeMillis());

                        Map<String, Object> extrasRestore = new HashMap<>();
                        extrasRestore.put("GOOGLE_ACC_ID", googleAccId);
                        extrasRestore.put("RESTORE_DEVICE_NAME", DeviceUtils.getDeviceName());
                        extrasRestore.put("RESTORE_TIME", System.currentTimeMillis());
                        extrasRestore.put("RESTORE_FILE_ID", fileId);
                        userRestore.setExtras(extrasRestore);

                        // One map is used for both destinations, so they receive identical
                        // "latestRestore" content.
                        Map<String, Object> mapUpdate = new HashMap<>();
                        mapUpdate.put("latestRestore", JsonUtils.objectToMap(userRestore));

                        // Without a registered subscription plan the remote document is not
                        // updated, although the realtime update below can still run.
                        if (SubscriptionPlanService.hasRegistered()) {
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            String collection = newsSearchService.getUserBackupCollectionName();
                            newsSearchService.updateDocumentByFields(collection, userBackup.getId(), mapUpdate);
                        }

                        // The realtime update is keyed by user id rather than backup id, and is
                        // made only for the latest backup.
                        if (data.isLatest()) {
                            RealtimeServiceFactory.pickService().updateUserBackup(userBackup.getUserId(), mapUpdate);
                        }
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Saves an uploaded backup: it always goes to the realtime store and the success event is
     * posted. It is added to the remote collection only with a registered plan, and auto-job
     * backups are also marked as the day's automatic backup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSaveUserBackupEvent data) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UserBackup savedUserBackup = data.getUserBackup();

                        //SAVE TO REALTIME DATABASE
                        RealtimeServiceFactory.pickService().pushUserBackup(savedUserBackup);

                        //NOTIFY BACKUP SUCCESSFUL
                        EventBusUtils.post(new OnBackupSuccessfulEvent(savedUserBackup));

                        // The same subscription gate as the restore handler: without a plan, only
                        // the realtime copy exists.
                        if (SubscriptionPlanService.hasRegistered()) {
                            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                            newsSearchService.addUserBackup(savedUserBackup);
                        }

                        // Only backups from the scheduled worker are marked, so manual backups
                        // leave the daily automatic flag as it was.
                        if (savedUserBackup.isAutoJob()) {
                            BackupWorker.saveAlreadyAutoDailyBackup();
                        }
                    }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
                }
            }).start();
        }catch (Exception e) { Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e); }
    }

    /**
     * Replaces the backup schedule. The existing "dailyBackupJob" is cancelled, then a periodic
     * BackupWorker is enqueued under the same name with IS_AUTO_JOB true, a 10-minute repeat
     * interval and the event's initial delay in minutes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreateBackupScheduleEvent data) {
        try {
            // The explicit cancel comes before the REPLACE enqueue below, which targets the same
            // unique name.
            WorkManager.getInstance(getAppContext().getApplicationContext()).cancelUniqueWork("dailyBackupJob");

            // IS_AUTO_JOB is the flag BackupWorker reads as input data; backups it produces carry
            // isAutoJob, which the save handler checks.
            PeriodicWorkRequest dailyWorkRequest = new PeriodicWorkRequest.Builder(BackupWorker.class, 10L, TimeUnit.MINUTES)
                    .setInputData(new Data.Builder().putBoolean("IS_AUTO_JOB", Boolean.TRUE).build())
                    .setInitialDelay(data.getDelayInMinutes(), TimeUnit.MINUTES)
                    .build();
            // REPLACE cancels any existing work with this unique name before the new request is
            // enqueued.
            WorkManager.getInstance(getAppContext().getApplicationContext())
                    .enqueueUniquePeriodicWork("dailyBackupJob", ExistingPeriodicWorkPolicy.REPLACE, dailyWorkRequest);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Cancels the unique periodic work "dailyBackupJob". Logout reaches this through
     * runAfterLogout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCancelBackupScheduleEvent data) {
        try {
            WorkManager.getInstance(getAppContext().getApplicationContext()).cancelUniqueWork("dailyBackupJob");
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Cancels a download two ways: the unique WorkManager job "DOWNLOAD_WORKER_ID_<id>" is
     * cancelled, and the worker's thread, if it is registered in DWNFL_THREAD_MAP, is interrupted.
     * The cancel toast appears only when such a thread was found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCancelDownloadFileEvent data) {
        try {

            String workerId = "DOWNLOAD_WORKER_ID_" + data.getId();
            WorkManager.getInstance(getAppContext().getApplicationContext()).cancelUniqueWork(workerId);

            // An id with no running thread still has its queued work cancelled above, but shows no
            // toast.
            if (DownloadFileWorker.DWNFL_THREAD_MAP.containsKey(data.getId())) {
                Thread dwThread = DownloadFileWorker.DWNFL_THREAD_MAP.get(data.getId());
                dwThread.interrupt();

                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_downloading_file_cancel_notice", CuteToast.SAD));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the text to a translation app through ACTION_PROCESS_TEXT. Only handlers whose package
     * name contains "com.google.android.apps.translate" are started. No handlers at all, no
     * matching handler, or any exception each end in the same not-found toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnTranslateEvent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // ACTION_PROCESS_TEXT with type text/plain and the text in EXTRA_PROCESS_TEXT
                    // is the system intent for apps that process selected text.
                    Intent intent=new Intent();
                    intent.setType("text/plain");
                    intent.setAction(Intent.ACTION_PROCESS_TEXT);
                    intent.putExtra(Intent.EXTRA_PROCESS_TEXT, data.getContent());
                    //findAppGoogleTranslate
                    List<ResolveInfo> appList = new ArrayList<>();
                    // API 33 and later use the ResolveInfoFlags overload of queryIntentActivities;
                    // older versions use the int-flags overload. Both pass zero flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        appList = MainActivity.mainActivityInstance.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L));
                    } else {
                        appList = MainActivity.mainActivityInstance.getPackageManager().queryIntentActivities(intent, 0);
                    }

                    if (CollectionUtils.isEmpty(appList)) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                        return;
                    }

                    // Set once any handler matches, so the not-found toast below appears only when
                    // none did.
                    Boolean isGoogleTranslate = false;
                    // The loop doesn't stop at a match, so every handler whose package name
                    // contains the string is started, each with its explicit component set.
                    for (ResolveInfo info : appList) {
                        if (info.activityInfo.packageName.contains("com.google.android.apps.translate")) {
                            isGoogleTranslate = true;
                            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                            MainActivity.mainActivityInstance.startActivity(intent);
                        }
                    }

                    // Handlers existed but none was the translate package, which gives the same
                    // toast as the no-handler case.
                    if (!isGoogleTranslate) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app",CuteToast.SAD));
                        return;
                    }
                } catch (Exception ex) {
                    // Failures such as a missing main activity instance also end in the not-found
                    // toast rather than a logged error.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_translate_not_found_app", CuteToast.SAD));
                    return;
                }
            }
        });
    }

    /**
     * Runs after an ad finishes, or is skipped, in the quote flow. NONE_OPEN_BOOK in the extras
     * means no book should be opened. With QUOTE present, the book is loaded and openBookQuote
     * opens it at the quote. Any other extras do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnShowRewardAdsDoneEvent data) {
        // MapUtils.getString gives null when the key is absent, so merely having the key with a
        // non-null value stops the flow here.
        if (MapUtils.getString(data.getExtras(), "NONE_OPEN_BOOK") != null) {
            return;
        }

        // The activity comes from meta under ACTIVITY and the book id from extras, as
        // OnOpenQuoteEvent put them there.
        if (MapUtils.getString(data.getExtras(), "QUOTE") != null) {
            Activity activity = (Activity) MapUtils.getObject(data.getMeta(), "ACTIVITY");
            String bookId = MapUtils.getString(data.getExtras(), "BOOK_ID");

            // The Handler(Callback) constructor binds to the calling thread's looper, the main
            // thread in this MAIN-mode handler. Only a WHEN_DONE_SUCCESS result opens the book;
            // other results are dropped without a message.
            OpenBookService.getInstance().getBook(activity, bookId, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == OpenBookService.WHEN_DONE_SUCCESS) {
                        Book book = (Book) msg.obj;
                        openBookQuote(activity, book, data);
                    }
                    return false;
                }
            }));
        }
    }

    /**
     * Opens a book at a stored quote position. A non-cancelable spinner and a 5-minute timeout are
     * set up. The download count is increased in the background, and a result Handler is built. A
     * reader thread then gets the file, from local storage for offline books or by download
     * otherwise, and passes it with the quote JSON to BookHelper. The result message dismisses the
     * spinner; code 0 is success.
     */
    public static void openBookQuote(Activity activity, Book book, OnShowRewardAdsDoneEvent data) {
        try {
            if (MapUtils.getString(data.getExtras(), "QUOTE") == null) {
                return;
            }
            String quoteJson = MapUtils.getString(data.getExtras(), "QUOTE");

            // Not cancelable, so the user can't dismiss the spinner while the book is being
            // prepared; only the result handler or the timeout closes it.
            AlertDialog progressDialog = new SpotsDialog(activity, R.style.Custom);
            progressDialog.setCancelable(false);
            progressDialog.show();

            //TIMEOUT FIVE MINUTES
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 300000 ms is five minutes. The timeout acts only if the spinner is still
                    // showing, meaning no result message has dismissed it yet. It then shows the
                    // timeout dialog and posts OnRestartR23ServerEvent.
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();

                            //DISPLAY ERROR ALERT DIALOG
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_timeout");
                                }
                            });

                            EventBusUtils.post(new OnRestartR23ServerEvent());
                        }
                    }catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }, 300000L);

            // Picked on the calling thread and then used by the counter thread below.
            INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            // The view counter runs on its own thread, independently of opening the book.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Starts from the book's current download count, or 0 when it has none.
                        // addView is called with that value and an increment of 1, and the value
                        // it returns is written back into the book's statistic.
                        long countInc = 0;
                        if (book.getStatistic().getDownloadCount() != null) {
                            countInc = book.getStatistic().getDownloadCount();
                        }
                        countInc = newsSearchService.addView(book.getId(), countInc, 1);
                        book.getStatistic().setDownloadCount(countInc);
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();

            // Created on the calling thread, which is the main thread here, so result messages
            // sent from the reader thread are handled on the main thread.
            Handler handler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    try {
                        progressDialog.dismiss();
                        // Any non-zero code is a failure: the spinner is closed and the error
                        // dialog shown. For books that aren't offline, OnOpenBookFailedEvent is
                        // also posted so the path in msg.obj is deleted from the cache.
                        if (msg.what != 0) {
                            //CLEAN CACHE IF FILE CORRUPTED
                            if (!book.isOffline()) {
                                // msg.obj is expected to hold the file path as a String on
                                // failure; the OnOpenBookFailedEvent handler normalises it with
                                // Uri.parse.
                                String filePath = (String) msg.obj;
                                EventBusUtils.post(new OnOpenBookFailedEvent(book.getId(), filePath));
                            }

                            //DISPLAY ERROR ALERT DIALOG
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AppDialog.showDialog(activity, "title_open_book_error");
                                }
                            });
                        }

                        // Code 2 additionally restarts R23Helper through OnRestartR23HelperEvent,
                        // after the error handling above.
                        if (msg.what == 2) {
                            EventBusUtils.post(new OnRestartR23HelperEvent());
                        }
                    } catch (Exception ex) {
                        Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    return false;
                }
            });

            // Prepares and opens the file off the main thread, because the file may have to be
            // downloaded first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        StateRepository stateRepository = new StateRepository(getAppContext().getApplicationContext());

                        // Written as "HAS_READING" followed directly by the book id, the same key
                        // form that OnDeleteHasReadingBookEvent deletes.
                        String stateId = "HAS_READING" + book.getId();
                        RealmState hasReadingState = new RealmState(stateId, Boolean.TRUE.toString());
                        stateRepository.save(hasReadingState);

                        // Only non-comic books go through file preparation and BookHelper here.
                        if (BookType.comic != book.getBookType()) {
                            com.nortazo.tamarind.model.File fileObj = book.getBookFile();

                            String filePath = null;
                            // An offline book with a local file path uses it directly; otherwise
                            // filePath stays null and the file is downloaded below.
                            if (book.isOffline() && StringUtils.isNotBlank(fileObj.getLocalFile())) {
                                filePath = fileObj.getLocalFile();
                            }

                            // Blank means no usable local file, which includes offline books whose
                            // local path is empty.
                            if (StringUtils.isBlank(filePath)) {
                                Boolean enable_verify_book_hash = ConfigCacheService.getSettingEnableBookVerifyHash();

                                // The expected hash is passed only when the remote setting enables
                                // hash checks; otherwise null is passed. The file's url, id,
                                // extension and time are passed along, and the returned path is
                                // the one opened.
                                filePath = FileCacheUtils.downloadBook(getAppContext().getApplicationContext(),
                                        fileObj.getUrl(), fileObj.getId(), fileObj.getExt(),
                                        (enable_verify_book_hash ? fileObj.getHash() : null),
                                        fileObj.getTime());
                            }

                            //START OPEN BOOK
                            BookHelper bookHelper = new BookHelper(FileExt.from(fileObj.getExt(), book.getBookType()));
                            // quoteJson is the QUOTE extra; BookHelper receives it with the result
                            // handler. The reader class is chosen by FileExt.from using the
                            // extension and the book type.
                            bookHelper.openFile(activity, book, null, null, null, filePath, fileObj.getNumId(), handler, quoteJson);
                        }
                    }catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        // Reports failure code 2 through the result handler, so the spinner is
                        // dismissed and R23Helper restart is requested as well.
                        handler.sendMessage(MessageUtils.failedMessage(2));

                        //DISPLAY ERROR ALERT DIALOG
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_open_book_error");
                            }
                        });
                    }
                }
            }).start();

        }catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Opens a quote from a comment, deciding first whether an ad comes before it. The extras carry
     * BOOK_ID and QUOTE, the comment's QUOTE_LOCATOR, and the meta carries ACTIVITY. They reach
     * OnShowRewardAdsDoneEvent directly or through an ad flow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnOpenQuoteEvent data) {
        try {
            Comment comment = data.getComment();
            Activity activity = data.getActivity();

            // The locator is taken from the comment's extras and becomes the QUOTE value that
            // openBookQuote later checks.
            String quoteLocator = MapUtils.getString(comment.getExtras(), "QUOTE_LOCATOR");

            Map<String, String> extras = new HashMap<>();
            extras.put("BOOK_ID", comment.getBookId());
            extras.put("QUOTE", quoteLocator);

            Map<String, Object> meta = new HashMap<>();
            meta.put("ACTIVITY", activity);

            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            //CHECK SUBSCRIPTION PLAN
            if (SubscriptionPlanService.hasRegistered()) {
                // Subscribers skip ads and go straight to opening the quote.
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            // A missing setting leaves the flag false, so quotes open without ads unless the
            // remote setting is present and true.
            boolean showAdsFlag = false;
            if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_OPEN_QUOTE")) {
                showAdsFlag = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_OPEN_QUOTE");
            }

            if (!Boolean.valueOf(showAdsFlag)) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
                return;
            }

            // FullscreenAdsUtils.random picks none, reward or interstitial. A value outside those
            // three posts nothing.
            FullscreenAdsEnum adsType = FullscreenAdsUtils.random();

            if (FullscreenAdsEnum.none.equals(adsType)) {
                EventBusUtils.post(new OnShowRewardAdsDoneEvent(extras, meta));
            } else if (FullscreenAdsEnum.reward.equals(adsType)) {
                // The reward path asks for the reward dialog with the same extras and meta, which
                // the OnAskShowRewardAdsEvent handler hands to the dialog.
                OnAskShowRewardAdsEvent askShowRewardAdsEvent = new OnAskShowRewardAdsEvent(activity, adsType, comment.getBookId());
                askShowRewardAdsEvent.setExtras(extras);
                askShowRewardAdsEvent.setMeta(meta);
                EventBusUtils.post(askShowRewardAdsEvent);
            } else if (FullscreenAdsEnum.interstitial.equals(adsType)) {
                // The interstitial event is built from the book id, a null second argument, the
                // locator and the same meta map.
                EventBusUtils.post(OnShowInterstitialAdsEvent.from(comment.getBookId(), null, quoteLocator, meta));
            }

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRestartR23ServerEvent data) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateQuoteEvent data) {

    }

}
