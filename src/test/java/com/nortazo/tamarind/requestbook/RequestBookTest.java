/*
 * Runs the book-request screen end to end under Robolectric against a seeded JSON store. The first
 * test turns requests on through remote config and opens the screen from the settings tab. It
 * sends a request and checks the stored error_report document, then reads the history tab, which
 * holds the new request and a seeded one with a reply. It then deletes the seeded request through
 * the row's popup menu and a confirm dialog. The second test checks whose rows the history shows
 * as users change, using OnLogoutSuccessEvent and a pause and resume to make the tab load again.
 */
package com.nortazo.tamarind.requestbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.ui.activity.requestbook.RequestBookActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * Both tests wait on asynchronous store answers by idling the looper in bounded loops or through
 * TestApp.await.
 */
@RunWith(AppTestRunner.class)
public class RequestBookTest {

    @Test
    public void signedInUserRequestsABookAndSeesRepliesInHistory() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        // common_config is a JSON string inside the seed, hence the escaped quotes. Seeded e0
        // belongs to the signed-in uid and carries one admin reply, so history holds one row
        // before the send.
        TestApp.seed("{\"remoteConfig\": {\"common_config\": \"{\\\"SETTING_ENABLE_REQUEST\\\": true}\"},"
                + "\"firestore\": {\"error_report\": {\"e0\": {\"id\": \"e0\", \"bookId\": \"\", \"type\": \"request\","
                + " \"content\": \"Please add Old Fables\", \"time\": 1000, \"user\": {\"id\": \"" + uid + "\", \"name\": \"Rea Der\"},"
                + " \"adminComments\": [{\"id\": \"r1\", \"content\": \"Added it, enjoy\", \"time\": 2000}]}}}}");
        MainActivity main = TestApp.start();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        TestApp.idle();
        // The request entry sits under the settings tab, which is selected and idled first so its
        // views exist.
        main.findViewById(R.id.layoutRequest).performClick();
        Intent next = Stores.nextStarted(main);
        assertEquals(RequestBookActivity.class.getName(), next.getComponent().getClassName());

        // The recorded intent from the click builds the request screen, since Robolectric launches
        // nothing by itself.
        RequestBookActivity screen = Robolectric.buildActivity(RequestBookActivity.class, next).setup().get();
        TestApp.idle();
        TextInputLayout detail = screen.findViewById(R.id.editDetail);
        // Send is disabled for empty text and for whitespace only, as the two messages state; it
        // turns on once real text is typed.
        assertFalse("an empty request cannot be sent", screen.findViewById(R.id.layoutSend).isEnabled());
        detail.getEditText().setText("   ");
        assertFalse("a blank request cannot be sent", screen.findViewById(R.id.layoutSend).isEnabled());
        detail.getEditText().setText("The Tamarind Cookbook, please");
        assertTrue(screen.findViewById(R.id.layoutSend).isEnabled());
        screen.findViewById(R.id.layoutSend).performClick();

        // Up to 40 polls at 50 ms, looking for any error_report document other than the seeded e0,
        // since the new document's key is generated.
        JsonObject sent = null;
        for (int i = 0; i < 40 && sent == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
            JsonObject reports = Stores.collection("error_report");
            for (Map.Entry<String, com.google.gson.JsonElement> e : reports.entrySet()) {
                if (!e.getKey().equals("e0")) {
                    sent = e.getValue().getAsJsonObject();
                }
            }
        }
        assertEquals("The Tamarind Cookbook, please", sent.get("content").getAsString());
        assertEquals("request", sent.get("type").getAsString());
        assertEquals(uid, sent.getAsJsonObject("user").get("id").getAsString());

        ((ViewPager2) screen.findViewById(R.id.fragmentContainer)).setCurrentItem(1, false);
        RecyclerView history = null;
        // Loops until the history fragment's view exists and its list has two rows. Measure and
        // layout are forced each pass so the RecyclerView binds child rows that getChildAt can
        // read.
        for (int i = 0; i < 40 && (history == null || history.getChildCount() < 2); i++) {
            Thread.sleep(50);
            TestApp.idle();
            for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.nortazo.tamarind.ui.activity.requestbook.history.RequestBookHistoryFragment && f.getView() != null) {
                    history = f.getView().findViewById(R.id.recyclerView);
                    history.measure(0, 0);
                    history.layout(0, 0, 1000, 4000);
                }
            }
        }
        assertEquals(2, history.getAdapter().getItemCount());
        // The new request is row 0 and the seeded e0, with its admin reply, is row 1.
        assertEquals("The Tamarind Cookbook, please", ((TextView) history.getChildAt(0).findViewById(R.id.txtContent)).getText().toString());
        assertEquals("Added it, enjoy", ((TextView) history.getChildAt(1).findViewById(R.id.txtAdminContent)).getText().toString());

        // Delete the old request: options, Delete, confirm.
        history.getChildAt(1).findViewById(R.id.layoutDelete).performClick();
        // The popup is not clicked on screen; its click listener is called directly with the
        // btnDelete item, which opens the confirm dialog.
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnDelete));
        TestApp.idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until e0 is gone from the store and the list is down to the single new request.
        for (int i = 0; i < 40 && (Stores.collection("error_report").has("e0") || history.getAdapter().getItemCount() != 1); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertFalse(Stores.collection("error_report").has("e0"));
        assertEquals(1, history.getAdapter().getItemCount());
    }

    @Test
    public void historyShowsNoReportOfTheUserSignedInBefore() throws Exception {
        String first = Stores.signIn("first@example.com", "Fir St");
        // Only the first user's report is seeded.
        TestApp.seed("{\"firestore\": {\"error_report\": {\"e0\": {\"id\": \"e0\", \"bookId\": \"\", \"type\": \"request\","
                + " \"content\": \"Please add Old Fables\", \"time\": 1000, \"user\": {\"id\": \"" + first + "\", \"name\": \"Fir St\"}}}}}");
        TestApp.start();
        ActivityController<RequestBookActivity> screen = Robolectric.buildActivity(RequestBookActivity.class).setup();
        ((ViewPager2) screen.get().findViewById(R.id.fragmentContainer)).setCurrentItem(1, false);
        TestApp.idle();
        View tab = historyTab(screen.get());
        RecyclerView history = tab.findViewById(R.id.recyclerView);
        View noData = tab.findViewById(R.id.txtNoData);
        // The first load ends either with rows or with the no-data text shown, so the wait accepts
        // both.
        TestApp.await(() -> history.getAdapter().getItemCount() > 0 || noData.getVisibility() == View.VISIBLE);
        // Rows that an earlier screen of this process left go with a sign-out; the first user's load follows.
        EventBusUtils.post(new OnLogoutSuccessEvent());
        // Pausing and resuming makes the tab load again after the logout event.
        screen.pause().resume();
        TestApp.await(() -> history.getAdapter().getItemCount() == 1);
        assertEquals(1, history.getAdapter().getItemCount());

        // After a real sign-out, the event and a second user's sign-in, the reload must show none
        // of the first user's rows: 0 items.
        FirebaseAuth.getInstance().signOut();
        EventBusUtils.post(new OnLogoutSuccessEvent());
        Stores.signIn("second@example.com", "Sec Ond");
        screen.pause().resume();
        TestApp.await(() -> history.getAdapter().getItemCount() > 0 || noData.getVisibility() == View.VISIBLE);
        assertEquals(0, history.getAdapter().getItemCount());
    }

    /**
     * Returns the history fragment's view, or null while the pager has not created it yet; callers
     * select page 1 and idle first.
     */
    private static View historyTab(RequestBookActivity screen) {
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.nortazo.tamarind.ui.activity.requestbook.history.RequestBookHistoryFragment && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }
}
