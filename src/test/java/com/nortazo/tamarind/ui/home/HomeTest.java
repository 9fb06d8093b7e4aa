/*
 * Robolectric UI tests of the home screen. Each test seeds data with TestApp.seed, writes any home
 * settings through StateRepository, then calls HomeSettingService init so the settings it reads
 * include those writes. It then starts MainActivity with TestApp.start and polls with waitFor
 * until the asynchronously filled lists reach their expected sizes, and only then reads titles
 * from laid-out view holders. The first test checks the first tab's rows and the quick-view sheet
 * that leads to the book detail screen. The second walks tabs 1 to 3 with quick view off, then
 * checks taps in the category grid and on the Top tab; the third rebuilds the more-menu sheet
 * through TestApp.recreated.
 */
package com.nortazo.tamarind.ui.home;

import static com.nortazo.tamarind.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.nortazo.tamarind.AppStartTest;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.CategoryDetailActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.RealmReadingBook;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.HomeSettingService;
import com.nortazo.tamarind.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.tamarind.ui.home.all.ShowMoreMenuBottomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home tabs filled from the seed by the code's queries, and a tap on a book. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeTest {

    /** Titles of the laid-out items of a list, in adapter order. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Only positions currently laid out have a holder, so off-screen items are skipped and
            // the result can be shorter than the adapter's count.
            if (holder != null) {
                // Item layouts differ: an item with no txtTitle view has its text read from
                // txtName instead.
                TextView title = holder.itemView.findViewById(holder.itemView.findViewById(R.id.txtTitle) != null ? R.id.txtTitle : R.id.txtName);
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static List<String> first(List<String> list, int n) {
        // Clamps n to the list size, so a one-title list asked for 2 gives that single title
        // rather than throwing; the result is a subList view of the input.
        return list.subList(0, Math.min(n, list.size()));
    }

    private static int count(View list) {
        // Gives 0 while no adapter is attached yet, so waitFor conditions can be polled before the
        // fragment has set one up.
        return ((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
    }

    @Test
    public void allTabRowsAndQuickViewOpenTheBook() throws Exception {
        TestApp.seed(AppStartTest.seedFile());
        Application app = RuntimeEnvironment.getApplication();
        RealmReadingBook read = new RealmReadingBook();
        read.setId("b5");
        // Stores a reading record for b5 before start, so the continuous-reading row has exactly
        // one entry to wait for.
        new ReadingBookRepository(app).save(read);
        new StateRepository(app).save(new RealmState("HOME_SETTING_HOME1", "true"));
        // Runs after both saves, so the stored setting is among those the service reads in.
        HomeSettingService.getInstance().init(app);

        MainActivity activity = TestApp.start();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(0).select();
        RecyclerView stories = activity.findViewById(R.id.recyclerViewTruyen);
        RecyclerView today = activity.findViewById(R.id.recyclerViewToday);
        RecyclerView reading = activity.findViewById(R.id.recyclerViewContinuousReading);
        ViewPager2 highlight = activity.findViewById(R.id.highlightContainer);
        // The rows fill asynchronously, so the test waits for all four counts (2 stories, 7 today,
        // 1 reading, 7 carousel pages) before asserting anything.
        waitFor(() -> count(stories) == 2 && count(today) == 7 && count(reading) == 1
                && highlight.getAdapter().getItemCount() == 7);

        // The carousel resumes at the page an earlier screen left (a static index): look at its start.
        highlight.setCurrentItem(0, false);
        // Lets the page change lay out before the carousel's first child is read.
        TestApp.idle();
        // Carousel and "today": newest first; continuous reading: the book read before; stories:
        // only books of the story categories, most starred first; rows 2 to 5 are off by default.
        assertEquals("The Little Prince", titles((RecyclerView) highlight.getChildAt(0)).get(0));
        assertEquals(Arrays.asList("The Little Prince", "Rich Dad Poor Dad"), first(titles(today), 2));
        assertEquals(Arrays.asList("Autumn Poems"), titles(reading));
        assertEquals(Arrays.asList("Adventures of a Cricket", "Village Comics"), titles(stories));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutKinhTeParent).getVisibility());

        // Quick view is on by default: a tap opens the sheet, whose button opens the detail screen.
        stories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutBook).performClick();
        // The sheet is added through a fragment transaction, so it is polled for by its tag rather
        // than read right after the click.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("bookQuickViewBottomDialog") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bookQuickViewBottomDialog");
        // Lets the sheet create and bind its view before its text fields are read.
        TestApp.idle();
        View sheetView = sheet.getView();
        assertEquals("Adventures of a Cricket", ((TextView) sheetView.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("2 chapters", ((TextView) sheetView.findViewById(R.id.txtNumberOfChapters)).getText().toString());
        assertEquals("Stories", ((TextView) sheetView.findViewById(R.id.txtDialogTitle)).getText().toString());

        sheetView.findViewById(R.id.layoutDocSach).performClick();
        // A one-element array, because the lambda can only capture effectively final locals; the
        // assignment inside the condition keeps the intent that ended the wait.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null result has
        // to be kept rather than fetched again.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BookDetailActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("b3", started[0].getStringExtra("bookId"));
        // The last navigation is stored as JSON text, so the check only looks for the id pair
        // inside it.
        assertTrue(new StateRepository(app).getValueById("LAST_BOOK_NAVIGATE").contains("\"id\":\"b3\""));
    }

    @Test
    public void otherTabsListNewestMostStarredAndCategories() throws Exception {
        TestApp.seed(AppStartTest.seedFile());
        Application app = RuntimeEnvironment.getApplication();
        // Quick view is switched off before init, so book taps in this test go straight to the
        // detail screen.
        new StateRepository(app).save(new RealmState("HOME_SETTING_QUICK_VIEW", "false"));
        HomeSettingService.getInstance().init(app);

        MainActivity activity = TestApp.start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        List<List<String>> shown = new ArrayList<>();
        // Indexed by tab number: index 0 is never read, because the loop starts at tab 1; tabs 1,
        // 2 and 3 expect 7, 7 and 4 items.
        int[] sizes = {0, 7, 7, 4};
        for (int tab = 1; tab <= 3; tab++) {
            int size = sizes[tab];
            tabs.getTabAt(tab).select();
            TestApp.idle();
            ViewPager2 pager = activity.findViewById(R.id.fragmentContainer);
            RecyclerView[] list = new RecyclerView[1];
            // Waits until three things hold: the current page's list exists, its count matches,
            // and position 0 has a holder; without the last, titles could still return an empty
            // list.
            waitFor(() -> (list[0] = findShownList(pager)) != null && list[0].getAdapter().getItemCount() == size
                    && list[0].findViewHolderForAdapterPosition(0) != null); // laid out
            TestApp.idle();
            shown.add(titles(list[0]));
        }
        // shown holds tabs 1, 2 and 3 at indices 0, 1 and 2.
        assertEquals(Arrays.asList("The Little Prince", "Rich Dad Poor Dad", "Adventures of a Cricket"), first(shown.get(0), 3));
        assertEquals(Arrays.asList("Adventures of a Cricket", "Rich Dad Poor Dad", "Cashflow Quadrant in Brief"), first(shown.get(1), 3));
        assertEquals(Arrays.asList("Fairy tales", "Business", "Health", "World classics"), shown.get(2));

        // Category grid: a tap opens the category's screen.
        RecyclerView categories = findShownList(activity.findViewById(R.id.fragmentContainer));
        // The loop ended on tab 3, so the list shown now is the category grid.
        categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutCatName).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(CategoryDetailActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra("parentCategory").contains("Fairy tales"));

        // With quick view off, a book tap on the Top tab opens the detail screen directly.
        tabs.getTabAt(2).select();
        TestApp.idle();
        RecyclerView top = findShownList(activity.findViewById(R.id.fragmentContainer));
        // b3 is the book titled "Adventures of a Cricket" in the first test, and it heads this
        // tab's list (shown.get(1)).
        top.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutBook).performClick();
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BookDetailActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("b3", started[0].getStringExtra("bookId"));
        tabs.getTabAt(0).select();
        TestApp.idle();
    }

    /** The "more" menu rebuilt by the system, as on rotation, still opens its screens. */
    @Test
    public void moreMenuRecreatedByRotationStillOpensItsScreens() throws Exception {
        TestApp.seed(AppStartTest.seedFile());
        DialogFragment rebuilt = TestApp.recreated(ShowMoreMenuBottomDialog::new, "showMoreMenuBottomDialog");
        rebuilt.getView().findViewById(R.id.layoutNavDownloadManager).performClick();
        Intent started = shadowOf(rebuilt.requireActivity()).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The list of the page the home pager shows now. */
    private static RecyclerView findShownList(ViewPager2 pager) {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // Returns null while the current page has no holder yet; findShownList then gives null and
        // waitFor keeps polling.
        RecyclerView.ViewHolder page = pages.findViewHolderForAdapterPosition(pager.getCurrentItem());
        return page == null ? null : page.itemView.findViewById(R.id.recyclerView);
    }
}
