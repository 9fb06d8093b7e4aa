/*
 * Tests the community screen that the home screen's community tile opens. Each test signs a reader
 * in, seeds comments, starts the main activity, clicks the tile and builds the community screen
 * from the intent it started. The tests then wait for the two feed pages to lay out rows:
 * everyone's activity on pager page 0 and the reader's own on page 1. They check row order and
 * content, the quote-only filter, a paid author's badge surviving a rebind, and that signing out
 * empties the reader's own feed. The feed lists, their paging cursors and the filter type are
 * static fields, so tearDown resets them after every test.
 */
package com.nortazo.tamarind.community;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.SearchCommentType;
import com.nortazo.tamarind.model.event.OnLogoutSuccessEvent;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.CommentCacheKey;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.ui.community.CommentFilterDialog;
import com.nortazo.tamarind.ui.community.CommunityActivity;
import com.nortazo.tamarind.ui.community.all.AllActivityFragment;
import com.nortazo.tamarind.ui.community.myself.MyselfActivityFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CommunityTest {

    @After
    public void tearDown() {
        // The feeds, their cursors and the filter are process-wide: the next test starts without them.
        AllActivityFragment.dataList.clear();
        AllActivityFragment.lastDocument = null;
        MyselfActivityFragment.dataList.clear();
        MyselfActivityFragment.lastDocument = null;
        // ALL is put back because the first test leaves the quote-only filter applied, and the
        // next feed would load with it.
        CommentFilterDialog.searchType = SearchCommentType.ALL;
    }

    /**
     * Returns the list of the first attached fragment of the given type that already has a view,
     * or null while no such fragment exists. That is why every await condition below checks for
     * null before counting rows.
     */
    static RecyclerView page(CommunityActivity screen, Class<? extends Fragment> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.recyclerView);
                // Measuring and laying the list out at fixed bounds makes it bind and attach rows,
                // so getChildCount and getChildAt see them. The 4000-pixel height leaves room for
                // the few rows these tests seed.
                list.measure(0, 0);
                list.layout(0, 0, 1000, 4000);
                return list;
            }
        }
        return null;
    }

    /**
     * The row is a child index of the laid-out list, not an adapter position.
     */
    static String text(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txtContent)).getText().toString();
    }

    @Test
    public void everyonesActivityFilteredByTypeAndMine() throws Exception {
        // The returned id is written into m1's user below, so m1 counts as the reader's own
        // comment.
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        // The string passed to seed starts with a comma and holds only q1 and m1. The third row
        // asserted below, "A lovely read", therefore comes from the comments CommentsTest.seed
        // adds itself.
        TestApp.seed(CommentsTest.seed(","
                + "\"q1\": {\"id\": \"q1\", \"bookId\": \"b1\", \"type\": \"quote\", \"publicAccess\": \"public_mode\", \"content\": \"Worth quoting\","
                + " \"quote\": \"Once upon a time\", \"time\": 3000, \"user\": " + CommentsTest.OTHER + "},"
                + "\"m1\": {\"id\": \"m1\", \"bookId\": \"b1\", \"type\": \"normal\", \"publicAccess\": \"public_mode\", \"content\": \"Mine\","
                + " \"time\": 2000, \"user\": {\"id\": \"" + uid + "\", \"name\": \"Rea Der\"}}"));
        MainActivity main = TestApp.start();
        main.findViewById(R.id.layoutNavCongDong).performClick();
        Intent open = Stores.nextStarted(main);
        assertEquals(CommunityActivity.class.getName(), open.getComponent().getClassName());
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class, open).setup().get();

        // Waits for exactly three rows. The expected order puts q1 (time 3000) above m1 (time
        // 2000).
        CommentsTest.await(() -> page(screen, AllActivityFragment.class) != null && page(screen, AllActivityFragment.class).getChildCount() == 3);
        RecyclerView all = page(screen, AllActivityFragment.class);
        assertEquals("Worth quoting", text(all, 0));
        assertEquals("Mine", text(all, 1));
        assertEquals("A lovely read", text(all, 2));

        ((ViewPager2) screen.findViewById(R.id.fragmentContainer)).setCurrentItem(1, false);
        CommentsTest.await(() -> page(screen, MyselfActivityFragment.class) != null && page(screen, MyselfActivityFragment.class).getChildCount() > 0);
        RecyclerView mine = page(screen, MyselfActivityFragment.class);
        // The adapter count, not just the child count, must be 1: of the three comments only m1
        // carries the signed-in reader's id.
        assertEquals(1, mine.getAdapter().getItemCount());
        assertEquals("Mine", text(mine, 0));
        ((ViewPager2) screen.findViewById(R.id.fragmentContainer)).setCurrentItem(0, false);
        // The pager is back on page 0 here, so the filter applied next acts on everyone's feed.
        TestApp.idle();

        // Filter (the shown tab's): quotes only.
        screen.findViewById(R.id.imageViewFilter).performClick();
        CommentsTest.await(() -> CommentsTest.dialog(screen) != null);
        android.view.View filter = CommentsTest.dialog(screen).getView();
        filter.findViewById(R.id.btnSearchTypeQuote).performClick();
        filter.findViewById(R.id.layoutApply).performClick();
        // Only q1 has type quote, so the quote filter leaves one item, which is then checked to be
        // q1's content.
        CommentsTest.await(() -> page(screen, AllActivityFragment.class).getAdapter().getItemCount() == 1);
        assertEquals("Worth quoting", text(page(screen, AllActivityFragment.class), 0));
    }

    @Test
    public void aPaidUsersBadgeStaysAfterTheBookCardLoads() throws Exception {
        Stores.signIn("reader@example.com", "Rea Der");
        // The author's paid flag travels in extras as IS_PAID_USER.
        TestApp.seed(CommentsTest.seed(","
                + "\"p1\": {\"id\": \"p1\", \"bookId\": \"b1\", \"type\": \"normal\", \"publicAccess\": \"public_mode\", \"content\": \"Paid\","
                + " \"time\": 3000, \"user\": " + CommentsTest.OTHER + ", \"extras\": {\"IS_PAID_USER\": true}}"));
        MainActivity main = TestApp.start();
        main.findViewById(R.id.layoutNavCongDong).performClick();
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class, Stores.nextStarted(main)).setup().get();

        // Two rows are expected: p1 and the comment the seed helper adds. The wait also requires
        // p1's book card to be visible, because the card loads after the row is first bound.
        CommentsTest.await(() -> page(screen, AllActivityFragment.class) != null && page(screen, AllActivityFragment.class).getChildCount() == 2
                && page(screen, AllActivityFragment.class).getChildAt(0).findViewById(R.id.layoutBook).getVisibility() == View.VISIBLE);
        RecyclerView feed = page(screen, AllActivityFragment.class);
        assertEquals("Paid", text(feed, 0));
        // Rebinding every row after the card has loaded checks that the VIP badge survives a
        // second bind, not only the first.
        feed.getAdapter().notifyDataSetChanged();
        TestApp.idle();
        assertEquals(View.VISIBLE, feed.getChildAt(0).findViewById(R.id.imageUserVip).getVisibility());
    }

    @Test
    public void signingOutClearsMyActivityShownFromTheCache() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Rea Der");
        // The empty seed adds no comment of the reader's, so m1 can only come from the cached page
        // saved next. Its key is built for the reader's private search with the returned uid.
        TestApp.seed(CommentsTest.seed(""));
        // My first page as an earlier start cached it, less than a day ago.
        new StateRepository(RuntimeEnvironment.getApplication()).save(new RealmState(CommentCacheKey.getInstance()
                .buildSearchCommentPrivateKey(null, uid, null, null, true, null), "[{\"id\": \"m1\", \"bookId\": \"b1\", \"type\": \"normal\","
                + " \"content\": \"Mine\", \"time\": 2000, \"user\": {\"id\": \"" + uid + "\", \"name\": \"Rea Der\"}}]"));
        MainActivity main = TestApp.start();
        main.findViewById(R.id.layoutNavCongDong).performClick();
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class, Stores.nextStarted(main)).setup().get();
        ((ViewPager2) screen.findViewById(R.id.fragmentContainer)).setCurrentItem(1, false);
        CommentsTest.await(() -> page(screen, MyselfActivityFragment.class) != null && page(screen, MyselfActivityFragment.class).getChildCount() > 0);
        assertEquals("Mine", text(page(screen, MyselfActivityFragment.class), 0));

        // Signing out of Firebase alone is not enough. The logout event is posted as well, and
        // after idling the reader's feed must hold no items, even though it was filled from the
        // cache.
        FirebaseAuth.getInstance().signOut();
        EventBusUtils.post(new OnLogoutSuccessEvent());
        TestApp.idle();
        assertEquals(0, page(screen, MyselfActivityFragment.class).getAdapter().getItemCount());
    }
}
