package com.nortazo.tamarind.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.favourite.FavouritesTest;
import com.nortazo.tamarind.favourite.NewProcess;
import com.nortazo.tamarind.model.ErrorLogType;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.event.OnExitAppEvent;
import com.nortazo.tamarind.model.event.OnSaveErrorLogEvent;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.CacheCleanerFirestoreService;
import com.nortazo.tamarind.service.CacheCleanerService;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.impl.FirebaseConfigServiceImpl;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.home.HomeFragment;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(AppTestRunner.class)
public class BackgroundTest {

    /**
     * Milliseconds per day: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /** The review ("filter copyright") condition for the version the manifest declares. */
    static final String REVIEW_MODE = "\"filter_copyright_condition\": [{\"app_version\": \"2.1.79\", \"filter_enable\": true}]";

    /**
     * The Robolectric application context, replaced before every test.
     */
    Context app;
    /**
     * Set by onExit only while this object is registered on the event bus.
     */
    boolean exitRequested;
    /**
     * Local key-value state read and written by both the tests and the app.
     */
    StateRepository state;

    @Before
    public void newProcess() throws Exception {
        // Clears the static state an earlier test in the same JVM left behind.
        NewProcess.reset();
        app = RuntimeEnvironment.getApplication();
        state = new StateRepository(app);
    }

    /** A state entry as if saved the given number of days ago. */
    void saveAged(String key, String value, long daysAgo) throws Exception {
        // The private time field is overwritten by reflection to back-date the entry. For example,
        // daysAgo 20 gives now − 1,728,000,000 ms.
        RealmState entry = new RealmState(key, value);
        Field time = RealmState.class.getDeclaredField("time");
        time.setAccessible(true);
        time.setLong(entry, System.currentTimeMillis() - daysAgo * DAY);
        state.save(entry);
    }

    static void broadcastConnectivity(Context app, NetworkInfo active) {
        // The active network must be set before the broadcast so that receivers read the new
        // state. null means there is no network, and idle lets the receivers run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
    }

    @Test
    public void noInternetBarFollowsTheNetwork() {
        MainActivity main = TestApp.start();
        Fragment home = null;
        // Finds the HomeFragment among the main activity's fragments; if there are several, the
        // last one wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                home = fragment;
            }
        }
        View bar = home.getView().findViewById(R.id.noInternetBar);
        assertEquals(View.GONE, bar.getVisibility());

        // With no active network the bar shows, and a connected Wi-Fi network hides it again.
        broadcastConnectivity(app, null);
        assertEquals(View.VISIBLE, bar.getVisibility());

        broadcastConnectivity(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void cacheCleanerWaitsTenDays() throws Exception {
        // The last clean was 9 days ago, within the 10-day interval, so runCheck must delete
        // nothing even though one keyword entry is 20 days old.
        saveAged("LAST_CLEAN_DATA_TIME", String.valueOf(System.currentTimeMillis() - 9 * DAY), 9);
        saveAged("SEARCH_KEYWORD_old", "x", 20);
        saveAged("BOOK_DATA_b1", "{}", 2);
        saveAged("SEARCH_KEYWORD_new", "x", 0);

        new CacheCleanerService(app).runCheck();
        // The check runs in the background, and the 500 ms wait gives it time to act before the
        // test asserts that nothing changed.
        Thread.sleep(500);
        assertTrue(state.isExists("SEARCH_KEYWORD_old") && state.isExists("BOOK_DATA_b1"));

        String elevenDaysAgo = String.valueOf(System.currentTimeMillis() - 11 * DAY);
        // 11 days passes the interval. The 20-day keyword and the 2-day book data are removed, the
        // 0-day keyword stays, and the last-clean time is renewed.
        saveAged("LAST_CLEAN_DATA_TIME", elevenDaysAgo, 11);
        new CacheCleanerService(app).runCheck();
        FavouritesTest.await(() -> !state.isExists("SEARCH_KEYWORD_old") && !state.isExists("BOOK_DATA_b1"));
        assertFalse(state.isExists("SEARCH_KEYWORD_old"));
        assertFalse(state.isExists("BOOK_DATA_b1"));
        assertTrue(state.isExists("SEARCH_KEYWORD_new"));
        assertTrue(Long.parseLong(state.getValueById("LAST_CLEAN_DATA_TIME")) > Long.parseLong(elevenDaysAgo));
    }

    @Test
    public void firestoreCleanerWaitsTwoDays() throws Exception {
        String oneDayAgo = String.valueOf(System.currentTimeMillis() - DAY);
        // One day is under the two-day interval, so the stored time must come back unchanged.
        saveAged("LAST_CLEAN_DATA_TIME_FIRESTORE", oneDayAgo, 1);
        new CacheCleanerFirestoreService(app).runCheck();
        Thread.sleep(500);
        assertEquals(oneDayAgo, state.getValueById("LAST_CLEAN_DATA_TIME_FIRESTORE"));

        String threeDaysAgo = String.valueOf(System.currentTimeMillis() - 3 * DAY);
        // Three days passes the interval, and the run writes a newer time, which the poll waits
        // for.
        saveAged("LAST_CLEAN_DATA_TIME_FIRESTORE", threeDaysAgo, 3);
        new CacheCleanerFirestoreService(app).runCheck();
        FavouritesTest.await(() -> !threeDaysAgo.equals(state.getValueById("LAST_CLEAN_DATA_TIME_FIRESTORE")));
        assertTrue(Long.parseLong(state.getValueById("LAST_CLEAN_DATA_TIME_FIRESTORE")) > Long.parseLong(threeDaysAgo));
    }

    @Test
    public void enteringReviewModeDropsHomeCachesAndHidesFavourites() throws Exception {
        // The sign-in comes first so that the favourite is seeded under the uid it returns.
        String uid = Stores.signIn("reader@example.com", "Reader");
        // REVIEW_MODE turns filtering on for version 2.1.79, and favourite f1 on book b1 would
        // otherwise be listed.
        TestApp.seed("{\"remoteConfig\": {" + REVIEW_MODE + "}, \"firestore\": {" + FavouritesTest.BOOKS
                + ", \"user_favourite\": {" + FavouritesTest.favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + "}}}");
        // Home-screen caches saved just now, which entering the filter mode must drop.
        saveAged("LAST_DATA_TOP", "[]", 0);
        saveAged("LAST_DATA_RELATED_RECENT_x", "[]", 0);

        MainActivity main = TestApp.start();
        // LAST_FILTER_COPYRIGHT turns "true" once the app applies the config. Only after that are
        // the caches checked.
        FavouritesTest.await(() -> "true".equals(state.getValueById("LAST_FILTER_COPYRIGHT")));
        assertFalse(state.isExists("LAST_DATA_TOP"));
        assertFalse(state.isExists("LAST_DATA_RELATED_RECENT_x"));

        View page = FavouritesTest.openFavouriteTab(main).getView();
        View noData = page.findViewById(R.id.txtNoData);
        // With filtering on, the favourites tab shows its no-data text even though f1 exists.
        FavouritesTest.await(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noData.getVisibility());
    }

    @Test
    public void unchangedReviewModeKeepsCaches() throws Exception {
        TestApp.seed("{\"remoteConfig\": {" + REVIEW_MODE + "}}");
        // The flag was already "true", so the mode does not change and LAST_DATA_TOP must survive.
        saveAged("LAST_FILTER_COPYRIGHT", "true", 1);
        saveAged("LAST_DATA_TOP", "[]", 0);

        TestApp.start();
        // The sleep and idle give start-up config work time to run before the test checks that
        // nothing was dropped.
        Thread.sleep(500);
        TestApp.idle();
        assertTrue(ConfigCacheService.isFilterCopyright("2.1.79"));
        assertTrue(state.isExists("LAST_DATA_TOP"));
    }

    static List<DocumentSnapshot> errorLogs() {
        // Queries error_log and reads the task's result at once, with no wait.
        return FirebaseFirestore.getInstance().collection("error_log").get().getResult().getDocuments();
    }

    @Test
    public void errorLogIsStoredOnlyWhenRemoteConfigAsks() throws Exception {
        TestApp.seed("{\"remoteConfig\": {\"common_config\": {\"SETTING_COLLECT_ERROR_LOG\": true}}}");
        TestApp.start();
        // Clearing the cached Remote Config instance makes loadCommonConfig fetch this test's seed
        // again, and the test then waits for the key.
        FirebaseConfigServiceImpl.firebaseRemoteConfig = null;
        ConfigCacheService.loadCommonConfig();
        FavouritesTest.await(() -> ConfigCacheService.hasSettingKey("SETTING_COLLECT_ERROR_LOG"));

        EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, "sign-in failed"));
        FavouritesTest.await(() -> errorLogs().size() == 1);
        assertEquals("sign-in failed", errorLogs().get(0).getData().get("log"));

        // Turning the flag off in the in-memory config must stop further logging, so after half a
        // second the count is still 1.
        ConfigCacheService.commonConfig.put("SETTING_COLLECT_ERROR_LOG", false);
        EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, "second"));
        Thread.sleep(500);
        TestApp.idle();
        assertEquals(1, errorLogs().size());
    }

    /**
     * Enables developer options in global settings and loads the config before the start. It polls
     * up to 50 × 100 ms = 5 s for the key, so the start-up check sees the seeded flag.
     */
    void startWithDeveloperOptionsOn(boolean verify) throws Exception {
        TestApp.seed("{\"remoteConfig\": {\"common_config\": {\"SETTING_ENABLE_VERIFY_DEV_MODE\": " + verify + "}}}");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        ConfigCacheService.loadCommonConfig();
        // No looper time passes before the start: the check is due 10 s after the app was created.
        for (int i = 0; i < 50 && !ConfigCacheService.hasSettingKey("SETTING_ENABLE_VERIFY_DEV_MODE"); i++) {
            Thread.sleep(100);
        }
        TestApp.start();
    }

    @Subscribe
    public void onExit(OnExitAppEvent event) {
        exitRequested = true;
    }

    @Test
    public void developerOptionsCloseTheAppWhenRemoteConfigAsks() throws Exception {
        startWithDeveloperOptionsOn(true);
        // With the flag true, the warning toast is shown during start.
        assertEquals(app.getString(R.string.title_exit_when_dev_mode), ShadowToast.getTextOfLatestToast());
        // The app would end its process 8 s after the warning: the test takes that request instead.
        EventBusUtils.unregister(app);
        EventBusUtils.register(this);
        TestApp.idle();
        EventBusUtils.unregister(this);
        assertTrue(exitRequested);
    }

    @Test
    public void developerOptionsIgnoredWhenRemoteConfigDoesNotAsk() throws Exception {
        startWithDeveloperOptionsOn(false);
        // With the flag false, no toast is shown at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
