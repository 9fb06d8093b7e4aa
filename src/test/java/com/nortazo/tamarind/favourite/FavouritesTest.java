/*
 * Checks the favourites tab end to end in Robolectric. Each test first seeds Firestore data as
 * JSON and, where it needs one, a signed-in user. It then starts the app, opens the favourites
 * page and waits for its list to fill. The assertions read the rows' titles or the Firestore
 * documents. The helpers chain together: favourite() builds the seed entries, openFavouriteTab()
 * finds the page, titles() turns the visible rows into one string and await() polls until that
 * string or a count matches. The @Before reset clears static state so that each test starts like a
 * fresh process.
 */
package com.nortazo.tamarind.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.model.RealmFavouriteBook;
import com.nortazo.tamarind.model.SearchBookTypeMode;
import com.nortazo.tamarind.repository.FavouriteBookRepository;
import com.nortazo.tamarind.ui.favourite.BookFavouriteFilterDialog;
import com.nortazo.tamarind.ui.favourite.FavouriteParentFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class FavouritesTest {

    /**
     * Two books of different type and language, b1 an epub in English and b2 an audio book in
     * Vietnamese, so a type or language filter leaves exactly one of them.
     */
    public static final String BOOKS = "\"book\": {"
            + "\"b1\": {\"id\": \"b1\", \"name\": \"Ebook One\", \"book_type\": \"epub\", \"lang\": \"en\", \"author\": {\"id\": \"a1\", \"name\": \"Ann\"}, \"cover\": {\"url\": \"file:///b1.png\"}},"
            + "\"b2\": {\"id\": \"b2\", \"name\": \"Audio Two\", \"book_type\": \"audio\", \"lang\": \"vi\", \"author\": {\"id\": \"a2\", \"name\": \"Bao\"}, \"cover\": {\"url\": \"file:///b2.png\"}}}";

    /**
     * Builds one user_favourite entry as a JSON key-value fragment keyed by id; the extras carry
     * the type, language and reading status the page filters on, and time orders the list, e.g.
     * favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) yields "f1": {...,"time": 1, "extras":
     * {...}}.
     */
    public static String favourite(String id, String uid, String bookId, String type, String lang, String status, long time) {
        return "\"" + id + "\": {\"id\": \"" + id + "\", \"bookId\": \"" + bookId + "\", \"user\": {\"id\": \"" + uid + "\"}, \"time\": " + time
                + ", \"extras\": {\"BOOK_TYPE\": \"" + type + "\", \"LANG\": \"" + lang + "\", \"READING_STATUS\": \"" + status + "\"}}";
    }

    /** Lets background threads finish and the main looper run (half a second a step), up to about 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so an already-true condition costs nothing;
        // after 100 failed checks the loop just ends without failing, leaving the caller's
        // assertion to report the mismatch.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Selecting the bottom-navigation item and idling lets the tab's fragments attach before the
     * page is looked up; the lookup goes through the FavouriteParentFragment singleton's child
     * manager, tag "f0".
     */
    public static Fragment openFavouriteTab(MainActivity activity) {
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_favourite);
        TestApp.idle();
        return FavouriteParentFragment.getInstance().getChildFragmentManager().findFragmentByTag("f0");
    }

    /**
     * Reads only the rows currently laid out as children, not every adapter item, and ends each
     * title with ';': two rows give "Audio Two;Ebook One;", an empty list gives "".
     */
    static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText()).append(';');
        }
        return titles.toString();
    }

    @Before
    public void newProcess() throws Exception {
        // Without this, statics such as the tab singletons and the page's data list would carry
        // the previous test's rows and activity into this one.
        NewProcess.reset();
    }

    @Test
    public void signedOutUserSeesLocalFavourites() throws Exception {
        // No one is signed in here, so the only favourite is the b2 record saved to the local
        // repository below, and b1 from the seed must not appear.
        TestApp.seed("{\"firestore\": {" + BOOKS + "}}");
        RealmFavouriteBook saved = new RealmFavouriteBook();
        saved.setId("b2");
        saved.setTime(5L);
        new FavouriteBookRepository(RuntimeEnvironment.getApplication()).save(saved);

        MainActivity activity = TestApp.start();
        View page = openFavouriteTab(activity).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() > 0);

        // The visible search-result layout shows the page took the local path and rendered its
        // result area.
        assertEquals("Audio Two;", titles(list));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutSearchResult).getVisibility());
    }

    @Test
    public void signedInUserSeesFirestoreFavouritesAndFiltersThem() throws Exception {
        // f3 belongs to another user and must be left out, so the list has exactly the two entries
        // of this uid.
        String uid = Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\": {" + BOOKS + ", \"user_favourite\": {"
                + favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + ","
                + favourite("f2", uid, "b2", "audio", "vi", "READING", 2) + ","
                + favourite("f3", "someone-else", "b1", "epub", "en", "READ", 3) + "}}}");

        MainActivity activity = TestApp.start();
        View page = openFavouriteTab(activity).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 2);
        // f2 has time 2 and f1 time 1, so the later favourite is expected on top.
        assertEquals("Audio Two;Ebook One;", titles(list));
        // The count text can arrive after the rows, so it gets its own wait before the exact "2
        // books" is checked.
        await(() -> ((TextView) page.findViewById(R.id.txtNumberOfBooks)).getText().toString().startsWith("2 "));
        assertEquals("2 books", ((TextView) page.findViewById(R.id.txtNumberOfBooks)).getText().toString());

        // Reading status: only the book being read.
        page.findViewById(R.id.btnReadingStatus).performClick();
        // Only f2 has READING status, so the reading-status button leaves just the audio book.
        await(() -> titles(list).equals("Audio Two;"));
        assertEquals("Audio Two;", titles(list));

        // Filter dialog: a choice closed without Apply is dropped.
        page.findViewById(R.id.btnAllStatus).performClick();
        // The status filter has just been set back to all, so the type filter chosen in the dialog
        // alone decides what is left.
        page.findViewById(R.id.imageViewFilter).performClick();
        TestApp.idle();
        View cancelled = activity.getSupportFragmentManager().findFragmentByTag("bookFavouriteFilterDialog").getView();
        cancelled.findViewById(R.id.btnSearchAudio).performClick();
        cancelled.findViewById(R.id.layoutClose).performClick();
        TestApp.idle();
        // The chosen type lives in a static field of the dialog, so closing without Apply must
        // leave it at ALL.
        assertEquals(SearchBookTypeMode.ALL, BookFavouriteFilterDialog.searchBookTypeMode);

        // Type Ebook, applied, leaves the ebook.
        page.findViewById(R.id.imageViewFilter).performClick();
        TestApp.idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("bookFavouriteFilterDialog").getView();
        // Apply stays disabled until a choice differs, and turns on once Ebook is picked.
        assertFalse(dialog.findViewById(R.id.layoutApply).isEnabled());
        dialog.findViewById(R.id.btnSearchEbook).performClick();
        assertTrue(dialog.findViewById(R.id.layoutApply).isEnabled());
        dialog.findViewById(R.id.layoutApply).performClick();
        awaitOnlyEbookThenResetFilter(list);
    }

    @Test
    public void filterAppliedInADialogRecreatedByTheSystemRefreshesTheList() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\": {" + BOOKS + ", \"user_favourite\": {"
                + favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + ","
                + favourite("f2", uid, "b2", "audio", "vi", "READING", 2) + "}}}");
        MainActivity activity = TestApp.start();
        View page = openFavouriteTab(activity).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 2);

        // The filter dialog is open when the activity is recreated, e.g. on rotation.
        page.findViewById(R.id.imageViewFilter).performClick();
        TestApp.idle();
        // Recreating through the controller restores the dialog from saved state in a new
        // activity, so the dialog and the page below must be found again through the recreated
        // activity.
        MainActivity recreated = TestApp.controller().recreate().get();
        TestApp.idle();
        // The restored dialog keeps its tag, so the same lookup works on the new fragment manager.
        View dialog = recreated.getSupportFragmentManager().findFragmentByTag("bookFavouriteFilterDialog").getView();
        dialog.findViewById(R.id.btnSearchEbook).performClick();
        dialog.findViewById(R.id.layoutApply).performClick();
        // The recreated favourites tab (tag "2") shows the list in a new page fragment.
        Fragment parent = recreated.getSupportFragmentManager().findFragmentByTag("2");
        RecyclerView shown = parent.getView().findViewById(R.id.recyclerView);
        awaitOnlyEbookThenResetFilter(shown);
    }

    /** The list comes to show only the ebook; the process-wide type filter is reset either way. */
    private static void awaitOnlyEbookThenResetFilter(RecyclerView list) throws InterruptedException {
        // The reset sits in finally because searchBookTypeMode is static and a failed wait would
        // otherwise leave the ebook filter set for later tests.
        try {
            await(() -> titles(list).equals("Ebook One;"));
            assertEquals("Ebook One;", titles(list));
        } finally {
            BookFavouriteFilterDialog.searchBookTypeMode = SearchBookTypeMode.ALL;
        }
    }

    @Test
    public void signingOutClearsFavouritesShownFromTheCache() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\": {" + BOOKS + ", \"user_favourite\": {"
                + favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + "}}}");
        // The first start fetches f1 from the server, which fills the cache the second start reads
        // from.
        RecyclerView first = openFavouriteTab(TestApp.start()).getView().findViewById(R.id.recyclerView);
        await(() -> first.getChildCount() == 1);

        // The next start shows the first page from the cache.
        NewProcess.reset();
        MainActivity activity = TestApp.start();
        RecyclerView list = openFavouriteTab(activity).getView().findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 1);
        assertEquals("Ebook One;", titles(list));

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_setting);
        TestApp.idle();
        // The settings tab's fragment is tagged "5"; its sign-out row is clicked directly on its
        // view.
        activity.getSupportFragmentManager().findFragmentByTag("5").getView().findViewById(R.id.layoutSignOut).performClick();
        openFavouriteTab(activity);
        // list is still the view captured before sign-out, so reopening the tab must empty that
        // same RecyclerView of the cached row.
        await(() -> list.getChildCount() == 0);
        assertEquals("", titles(list));
    }

    @Test
    public void aLongPressInTheOneColumnListOpensTheMenuAndNotTheBook() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\": {" + BOOKS + ", \"user_favourite\": {"
                + favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + "}}}");
        MainActivity activity = TestApp.start();
        View page = openFavouriteTab(activity).getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 1);
        // Switches the page to its one-column layout, whose rows this test presses.
        page.findViewById(R.id.imageViewGridType).performClick();
        TestApp.idle();

        // A finger held on the row past the long-press timeout, then lifted.
        View row = list.getChildAt(0).findViewById(R.id.layoutBook);
        // The down event starts the long-press timer; idling the looper 200 ms past the timeout
        // fires it before the up event arrives.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(0, ViewConfiguration.getLongPressTimeout() + 200, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        // If no activity is started, this wait runs its full length, and the assertion after it
        // then requires that the release opened no book.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The value at a path of nested maps. */
    public static Object path(Map<?, ?> map, String... keys) {
        // Walks nested maps key by key, e.g. path(doc, "extras", "READING_STATUS") returns the
        // status; a missing intermediate key gives null, and the next step then fails with a
        // NullPointerException.
        Object value = map;
        for (String key : keys) {
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    static Map<String, Object> favouriteDoc(String id) {
        // Reads the Firestore document directly and maps a missing one to null, so a deletion can
        // be awaited as favouriteDoc(id) == null.
        DocumentSnapshot doc = FirebaseFirestore.getInstance().collection("user_favourite").document(id).get().getResult();
        return doc.exists() ? doc.getData() : null;
    }

    @Test
    public void signedInUserChangesReadingStatusAndRemovesAFavourite() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\": {" + BOOKS + ", \"user_favourite\": {"
                + favourite("f1", uid, "b1", "epub", "en", "UNREAD", 1) + "}}}");
        MainActivity activity = TestApp.start();
        RecyclerView list = openFavouriteTab(activity).getView().findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.layoutBook).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // f1 is UNREAD, so the menu hides "mark as unread" and offers only the other statuses.
        assertFalse(menu.getMenu().findItem(R.id.btnMarkAsUnRead).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnMarkAsRead));
        // The status change is checked in Firestore itself, under extras.READING_STATUS of f1.
        await(() -> "READ".equals(((Map<?, ?>) favouriteDoc("f1").get("extras")).get("READING_STATUS")));
        assertEquals("READ", ((Map<?, ?>) favouriteDoc("f1").get("extras")).get("READING_STATUS"));

        list.getChildAt(0).findViewById(R.id.layoutBook).performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting needs the confirmation dialog's positive button; both the document and the row
        // must be gone.
        await(() -> favouriteDoc("f1") == null && list.getChildCount() == 0);
        assertNull(favouriteDoc("f1"));
        assertEquals(0, list.getChildCount());
    }
}
