/*
 * Tests the notification tab from the bottom bar down. The first test seeds one book and four
 * notification documents, waits for the tab badge, opens the system page and taps its row, then
 * turns to the personal page. The second fills the personal page only from a cached first page and
 * then signs out from the settings tab. The private helpers find a page's RecyclerView by
 * searching each top-level fragment's children, force a layout so that rows exist, and poll with
 * sleeps and TestApp.idle() because loading finishes on other threads. tearDown resets static
 * fields of MyselfNotificationFragment that outlive each test.
 */
package com.nortazo.tamarind.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.favourite.NewProcess;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.ui.notification.myself.MyselfNotificationFragment;
import com.nortazo.tamarind.ui.notification.system.SystemNotificationFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(AppTestRunner.class)
public class NotificationTabTest {

    @After
    public void tearDown() throws Exception {
        // The screen goes while this test's looper runs, and the personal page's list and cursor
        // are process-wide: the next test starts without them.
        TestApp.stop();
        // dataList is a static field, which is why it is read with get(null); clearing it keeps
        // this test's rows out of the next test's personal page.
        Field rows = MyselfNotificationFragment.class.getDeclaredField("dataList");
        rows.setAccessible(true);
        ((List<?>) rows.get(null)).clear();
        // Setting lastDocument to null means the next test's personal page does not continue
        // paging from where this test stopped.
        NewProcess.set(MyselfNotificationFragment.class, "lastDocument", null);
    }

    @Test
    public void tabListsSystemAndPersonalNotificationsAndOpeningOneMarksItReadAndRoutes() throws Exception {
        long now = System.currentTimeMillis();
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult(); // this install's, stored at start as LAST_FCM_TOKEN
        // Notifications for this device carry "USER_ID_TOKEN_" plus the MD5 of the install's
        // messaging token as their user_id. Because of this, p2 targets this device, p1 targets
        // the signed-in uid and p3 targets neither.
        String device = "USER_ID_TOKEN_" + com.nortazo.tamarind.utils.DataUtils.MD5Hash(token);
        // The times are relative to now: n1 is one hour old, p1 one minute old, p2 sits at 2000 ms
        // after the epoch, and p3 is current but belongs to another user.
        TestApp.seed("{\"firestore\": {"
                + "\"book\": {\"b1\": {\"id\": \"b1\", \"name\": \"Tamarind Tales\"}},"
                + "\"notification\": {"
                + "\"n1\": {\"id\": \"n1\", \"type\": \"system\", \"title\": \"New book\", \"content\": \"Tamarind Tales is here\","
                + " \"created_time\": " + (now - 3600_000) + ", \"extras\": {\"ACTION\": \"OPEN_BOOK\", \"BOOK_ID\": \"b1\"}},"
                + "\"p1\": {\"id\": \"p1\", \"type\": \"user\", \"user_id\": \"" + uid + "\", \"title\": \"Your report got a reply\", \"created_time\": " + (now - 60_000) + "},"
                + "\"p2\": {\"id\": \"p2\", \"type\": \"user\", \"user_id\": \"" + device + "\", \"title\": \"Welcome\", \"created_time\": 2000},"
                + "\"p3\": {\"id\": \"p3\", \"type\": \"user\", \"user_id\": \"someone-else\", \"title\": \"Not mine\", \"created_time\": " + now + "}"
                + "}}}");
        MainActivity main = TestApp.start();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // The badge only exists once the unread count has been computed, so the loop polls up to
        // 30 times at 50 ms each before reading it.
        for (int i = 0; i < 30 && nav.getBadge(R.id.navigation_notification) == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        BadgeDrawable badge = nav.getBadge(R.id.navigation_notification);
        assertTrue(badge.isVisible());
        assertEquals(2, badge.getNumber()); // n1 and p1 are newer than the last read time

        nav.setSelectedItemId(R.id.navigation_notification);
        RecyclerView list = null;
        // Up to 40 rounds of 50 ms. systemList is fetched again each round, because the page
        // fragment and its view may not exist until the tab's pager creates them.
        for (int i = 0; i < 40 && (list == null || list.getChildCount() == 0); i++) {
            Thread.sleep(50);
            TestApp.idle();
            list = systemList(main);
        }
        assertNotNull(list);
        // Only n1 has type "system"; the three "user" documents belong on the personal page.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("New book", ((TextView) list.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        // The badge is already hidden here, before any row is tapped, so opening the tab by itself
        // is what clears it.
        assertFalse(badge.isVisible());

        list.getChildAt(0).findViewById(R.id.layoutNotification).performClick();
        Intent opened = Stores.nextStarted(main);
        assertEquals("BookDetailActivity", opened.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // n1's extras, ACTION OPEN_BOOK with BOOK_ID b1, lead to the book screen. The read mark is
        // stored under LAST_NOTIFICATION_READ_FLAG_ plus the notification id, with the string
        // value "true".
        assertEquals("true", new StateRepository(RuntimeEnvironment.getApplication()).getValueById("LAST_NOTIFICATION_READ_FLAG_n1"));

        // The personal tab: the user's and this device's notifications.
        RecyclerView mine = personalList(main, 2);
        // p1 (the signed-in uid) and p2 (this device) are shown, while p3, addressed to someone
        // else, is not.
        assertEquals(2, mine.getAdapter().getItemCount());
        // p1 comes before p2, which matches newest created_time first: now − 60 000 against 2000.
        assertEquals("Your report got a reply", ((TextView) mine.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Welcome", ((TextView) mine.getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
    }


    @Test
    public void signingOutClearsPersonalNotificationsShownFromTheCache() throws Exception {
        Stores.signIn("reader@example.com", "Rea Der");
        // With an empty Firestore seed, any row on the personal page can only come from the cached
        // state saved just below.
        TestApp.seed("{\"firestore\": {}}");
        // The personal page's first page as an earlier start cached it, less than 15 minutes ago.
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState("LAST_NOTIFICATION_DATA_user",
                "[{\"id\": \"p1\", \"title\": \"Your report got a reply\"}]"));
        MainActivity main = TestApp.start();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_notification);
        TestApp.idle();
        // personalList waits for at least one row, which here can only be the cached p1.
        RecyclerView mine = personalList(main, 1);
        assertEquals(1, mine.getAdapter().getItemCount());

        nav.setSelectedItemId(R.id.navigation_setting);
        TestApp.idle();
        // The settings screen is the top-level fragment tagged "5"; its sign-out row is clicked
        // directly.
        main.getSupportFragmentManager().findFragmentByTag("5").getView().findViewById(R.id.layoutSignOut).performClick();
        TestApp.idle();
        // page is used instead of personalList, because personalList would keep waiting for rows.
        // A count of 0 shows that sign-out emptied the list that was already on screen.
        assertEquals(0, page(main, MyselfNotificationFragment.class).getAdapter().getItemCount());
    }

    /** Turns the notification tab to its personal page and waits until that list shows the given rows. */
    private static RecyclerView personalList(MainActivity main, int rows) throws InterruptedException {
        // Finds each top-level fragment whose view holds the ViewPager2 fragmentContainer and
        // turns it to page 1 without animation, which is the personal page.
        for (Fragment parent : main.getSupportFragmentManager().getFragments()) {
            if (parent.getView() != null && parent.getView().findViewById(R.id.fragmentContainer) != null) {
                ((androidx.viewpager2.widget.ViewPager2) parent.getView().findViewById(R.id.fragmentContainer)).setCurrentItem(1, false);
            }
        }
        RecyclerView mine = null;
        // Waits up to 40 rounds of 50 ms, about two seconds. It returns whatever list it has even
        // if fewer rows arrived, or null, so the caller's assertion reports the shortfall.
        for (int i = 0; i < 40 && (mine == null || mine.getChildCount() < rows); i++) {
            Thread.sleep(50);
            TestApp.idle();
            mine = page(main, MyselfNotificationFragment.class);
        }
        return mine;
    }

    private static RecyclerView systemList(MainActivity main) {
        return page(main, SystemNotificationFragment.class);
    }

    /**
     * Searches only one level of child fragments under each top-level fragment and returns the
     * first matching fragment that has a view, or null.
     */
    private static RecyclerView page(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment parent : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : parent.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child) && child.getView() != null) {
                    RecyclerView list = child.getView().findViewById(R.id.recyclerView);
                    // Measuring with 0, 0 (UNSPECIFIED specs) and laying the list out at 1000 ×
                    // 2000 px makes the RecyclerView bind and attach rows. Without this,
                    // getChildCount() and getChildAt() would have nothing to read.
                    list.measure(0, 0);
                    list.layout(0, 0, 1000, 2000);
                    return list;
                }
            }
        }
        return null;
    }
}
