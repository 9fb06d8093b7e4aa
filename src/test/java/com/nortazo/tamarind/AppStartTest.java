/*
 * Drives the whole app from its launcher on Robolectric with a seeded backend. It checks the five
 * bottom tabs, and that switching keeps every tab fragment alive while hiding all but the selected
 * one. It also checks the no-internet bar following connectivity broadcasts, the two-press back
 * exit, and that recreation keeps exactly one instance of each tab. A last test checks that the
 * notification badge counts entries newer than the stored last-read time. Each test seeds before
 * calling TestApp.start, because the app loads the seed when it first starts.
 */
package com.nortazo.tamarind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app started from its manifest shows the five tabs and switches between them. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    /** Lets background work finish: short real sleeps while the main looper runs as much time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, ending early once the condition holds;
        // no failure is reported here, so the caller's next assertion is what fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // The real sleep gives background threads time to deliver, and idling then runs their
            // main-thread callbacks with the looper clock moved by the same 50 ms.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    public static String seedFile() throws Exception {
        // The path is relative, so it resolves against the directory the tests are run from.
        return new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8");
    }

    @Test
    public void startsOnHomeAndSwitchesTabs() throws Exception {
        TestApp.seed(seedFile());
        MainActivity activity = TestApp.start();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // Titles in menu order; an index into this array is also the tab index used by the loops
        // below.
        String[] titles = {"Home", "Favourite", "Search", "Notification", "Account"};
        assertEquals(5, menu.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        // Visits every tab and ends on index 0, so home is selected last, which the assertion
        // after the loop checks.
        int[] order = {1, 2, 3, 4, 0};
        for (int shown : order) {
            nav.setSelectedItemId(menu.getItem(shown).getItemId());
            TestApp.idle();
            for (int tab = 0; tab < 5; tab++) {
                // Tab fragments are tagged 1 to 5, one more than the menu index: tab 0 is found
                // under "1".
                Fragment fragment = fm.findFragmentByTag(String.valueOf(tab + 1));
                // Every tab keeps its view while hidden, which shows that switching hides
                // fragments instead of removing them.
                assertNotNull(fragment.getView());
                // Only the shown index may be visible; when shown is 2, for example, tabs 0, 1, 3
                // and 4 must all report hidden.
                assertEquals("tab " + tab + " hidden while " + shown + " shown", tab != shown, fragment.isHidden());
            }
        }
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());

        // The no-internet bar follows the connectivity broadcast that MyApplication listens to.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the real network can be restored after simulating the offline state.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The bar is looked up in the home tab's view, tag "1".
        View bar = fm.findFragmentByTag("1").getView().findViewById(R.id.noInternetBar);
        // A null active network is the offline state that the broadcast makes the app read.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertEquals(View.GONE, bar.getVisibility());

        // Back once only warns; back again within two seconds exits.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // No time passes between the two presses, so the second one falls inside the exit window.
        assertTrue(activity.isFinishing());
    }

    /** Recreated, as on rotation, the screen keeps its five tabs once each, one of them shown. */
    @Test
    public void recreatedScreenKeepsOneOfEachTab() throws Exception {
        TestApp.seed(seedFile());
        TestApp.start();
        // recreate saves state, destroys the activity and builds a new one as a configuration
        // change does; get returns the new instance.
        MainActivity activity = TestApp.controller().recreate().get();
        TestApp.idle();
        int tabs = 0;
        int shown = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Counts only fragments placed in the nav host container, so other fragments the
            // manager holds are ignored.
            if (fragment.getId() == R.id.nav_host_fragment) {
                tabs++;
                shown += fragment.isHidden() ? 0 : 1;
            }
        }
        // Five, not ten, means the restored tab fragments were not added a second time next to new
        // ones.
        assertEquals(5, tabs);
        assertEquals(1, shown);
    }

    @Test
    public void badgeCountsNotificationsNewerThanLastRead() throws Exception {
        // All created times and the read time are offsets from this instant, so the test does not
        // depend on the wall clock.
        long now = System.currentTimeMillis();
        // Three notifications created 60 s, 1 s and 0 s before now; the remote config entry is
        // part of the seed the app reads at start.
        TestApp.seed("{\"firestore\": {\"notification\": {"
                + "\"old\": {\"id\": \"old\", \"type\": \"system\", \"created_time\": " + (now - 60_000) + "},"
                + "\"new1\": {\"id\": \"new1\", \"type\": \"system\", \"created_time\": " + (now - 1_000) + "},"
                + "\"new2\": {\"id\": \"new2\", \"type\": \"system\", \"created_time\": " + now + "}}},"
                + "\"remoteConfig\": {\"filter_copyright_condition\": [{\"appVersion\": \"2.1.79\", \"filterEnable\": false}]}}");
        // The last read time is 30 s ago and is saved before start: only new1 and new2 are newer,
        // so the expected badge number is 2.
        new StateRepository(RuntimeEnvironment.getApplication())
                .save(new RealmState("LAST_NOTIFICATION_APP_READ_TIME", String.valueOf(now - 30_000)));
        MainActivity activity = TestApp.start();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // The badge appears only after the notifications load in the background, so the test polls
        // instead of idling once.
        waitFor(() -> nav.getBadge(R.id.navigation_notification) != null);
        BadgeDrawable badge = nav.getBadge(R.id.navigation_notification);
        assertTrue(badge.isVisible());
        assertEquals(2, badge.getNumber());

        // Opening the Notification tab marks all as read: the read time moves to now and the badge goes.
        nav.setSelectedItemId(R.id.navigation_notification);
        TestApp.idle();
        // The same badge object is checked again; opening the tab hides it rather than removing
        // it.
        assertFalse(badge.isVisible());
        nav.setSelectedItemId(R.id.navigation_home);
        TestApp.idle();
    }
}
