/*
 * Runs the book snap pager end to end against a seeded store of two books. firstPage opens the
 * pager from the home bar and returns the view of its first page, and each test then taps the like
 * button on that page. Signed in, the tap raises the star count on screen and in the store, adds
 * the book to the day and lifetime charts, and records it as the reader's favourite. Signed out,
 * the same tap opens the login screen instead. Both tests seed BOOKS before starting the app,
 * because firstPage asserts that the pager holds exactly two pages.
 */
package com.nortazo.tamarind.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.ui.activity.booksnap.BookSnapActivity;
import com.nortazo.tamarind.ui.activity.chart.day.DayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** Book Snap, a vertical pager of books where a like stars the book and moves the charts. */
@RunWith(AppTestRunner.class)
public class BookSnapTest {

    /**
     * Each extra string starts with a comma because Ui.book appends it inside the book's object.
     * Snap Two has the larger time (2) and 9 stars, and the tests expect it on the first page.
     */
    static final String BOOKS = "{\"firestore\": {\"book\": {"
            + Ui.book("s1", "Snap One", 1, 4, ", \"book_type\": \"epub\", \"author\": {\"id\": \"a1\", \"name\": \"Ann\"}") + ","
            + Ui.book("s2", "Snap Two", 2, 9, ", \"book_type\": \"epub\", \"author\": {\"id\": \"a2\", \"name\": \"Bao\"}, \"description\": \"<b>Read me</b>\"") + "}}}";

    static View firstPage(MainActivity home) throws InterruptedException {
        home.findViewById(R.id.layoutNavReels).performClick();
        BookSnapActivity snap = Ui.next(BookSnapActivity.class);
        ViewPager2 pager = snap.findViewById(R.id.bookSnapContainer);
        // Child 0 of a ViewPager2 is its inner RecyclerView, and the activity fills it later, so
        // reading its child 0 before this wait could return null.
        Ui.await(() -> ((ViewGroup) pager.getChildAt(0)).getChildCount() > 0);
        assertEquals(View.VISIBLE, snap.findViewById(R.id.layoutBookSnap).getVisibility());
        assertEquals(2, pager.getAdapter().getItemCount());
        return ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aSignedInLikeStarsTheBookAndMovesEveryChart() throws Exception {
        Stores.signIn("snap@example.com", "Reader");
        TestApp.seed(BOOKS);
        View page = firstPage(TestApp.start());

        assertEquals("Snap Two", ((TextView) page.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Bao", ((TextView) page.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("Read me", ((TextView) page.findViewById(R.id.txtContent)).getText().toString());
        // The 9 shown here comes straight from Snap Two's seeded favorite_count.
        assertEquals("9", ((TextView) page.findViewById(R.id.txtFavourite)).getText().toString());

        page.findViewById(R.id.layoutBtnFavourite).performClick();
        TextView stars = page.findViewById(R.id.txtFavourite);
        // The like is saved off the main thread, so the test polls until the count moves from 9 to
        // 10.
        Ui.await(() -> stars.getText().toString().equals("10"));
        assertEquals("10", stars.getText().toString());

        INewsSearchService store = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        // The charts are written after the counter, so the test polls until the lifetime chart has
        // one row. A store error while the chart is still empty counts as not ready yet.
        Ui.await(() -> {
            try {
                return Ui.off(() -> store.searchTop("top_lifetime", 1, 10, null)).getRows().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(10L, (long) Ui.off(() -> store.getBooks(Arrays.asList("s2"))).get(0).getStatistic().getFavoriteCount());
        for (String chart : new String[]{DayFragment.COLLECTION_NAME, "top_lifetime"}) {
            // Each chart's top row counts only this one like, while the book itself now holds 10.
            assertEquals(1L, (long) Ui.off(() -> store.searchTop(chart, 1, 10, null)).getRows().get(0).getStatistic().getFavoriteCount());
        }
        // A non-null answer means a favourite record exists for the signed-in user's uid.
        assertTrue(Ui.off(() -> store.isFavouriteBook("s2", FirebaseAuth.getInstance().getUid())) != null);
    }

    @Test
    public void aSignedOutLikeAsksToSignIn() throws Exception {
        TestApp.seed(BOOKS);
        View page = firstPage(TestApp.start());

        page.findViewById(R.id.layoutBtnFavourite).performClick();
        // Ui.next throws unless the next started activity is LoginActivity, so this line is the
        // assertion.
        Ui.next(LoginActivity.class);
    }
}
