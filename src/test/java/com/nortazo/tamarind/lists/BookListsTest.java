/*
 * Opens BookRelatedActivity and the category, extend and English screens over seeded Firestore
 * books. The tests check titles, the starting tab, and the order of the Newest and Most-starred
 * lists. Some screens are reached by home-screen taps through Ui, others are built directly from
 * an intent by open(). The seed's numbers decide the expected order: the Newest lists fall with
 * the third Ui.book number and Most-starred with the fourth.
 */
package com.nortazo.tamarind.lists;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.tamarind.BookRelatedActivity;
import com.nortazo.tamarind.CategoryDetailActivity;
import com.nortazo.tamarind.CategoryGroupActivity;
import com.nortazo.tamarind.ui.home.all.AllFragment;
import com.nortazo.tamarind.ExtendBookActivity;
import com.nortazo.tamarind.StudyEnglishActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.service.ConfigCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.nortazo.tamarind.AppTestRunner;

/** Lists of books by category, author, type and language, with the Newest and Most-starred tabs. */
@RunWith(AppTestRunner.class)
public class BookListsTest {

    /**
     * The category id shared by the three "Ghost" books, which the Horror show-more list is
     * expected to return.
     */
    static final String HORROR = "3345f668a3af46ebe92dd989032ffd5e";

    /**
     * Three Horror books and one other, mixing two authors, epub and audio, Vietnamese and
     * English, so that each filter below leaves a different subset.
     */
    static final String BOOKS = "\"book\": {"
            + Ui.book("h1", "Ghost A", 100, 5, ", \"all_category_ids\": [\"" + HORROR + "\"], \"author\": {\"id\": \"a1\", \"name\": \"Ann\"}, \"book_type\": \"epub\", \"lang\": \"vi\"") + ","
            + Ui.book("h2", "Ghost B", 300, 1, ", \"all_category_ids\": [\"" + HORROR + "\"], \"author\": {\"id\": \"a2\", \"name\": \"Bao\"}, \"book_type\": \"audio\", \"lang\": \"en\"") + ","
            + Ui.book("h3", "Ghost C", 200, 9, ", \"all_category_ids\": [\"" + HORROR + "\"], \"author\": {\"id\": \"a1\", \"name\": \"Ann\"}, \"book_type\": \"epub\", \"lang\": \"en\"") + ","
            + Ui.book("o1", "Other", 400, 50, ", \"all_category_ids\": [\"c9\"], \"author\": {\"id\": \"a2\", \"name\": \"Bao\"}, \"book_type\": \"audio\", \"lang\": \"vi\"") + "}";

    /**
     * Two subcategories of p1 whose weights, Drama 1 and Poetry 2, set the order "Drama;Poetry;"
     * expected under Fiction.
     */
    static final String CATEGORIES = "\"category\": {\"p1\": {\"id\": \"p1\", \"name\": \"Fiction\", \"weight\": 0},"
            + "\"s1\": {\"id\": \"s1\", \"name\": \"Poetry\", \"parent_id\": \"p1\", \"weight\": 2},"
            + "\"s2\": {\"id\": \"s2\", \"name\": \"Drama\", \"parent_id\": \"p1\", \"weight\": 1}}";

    /**
     * Like Ui.titles, but it reads the txtName field that the category rows use, e.g.
     * "Drama;Poetry;".
     */
    static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText()).append(';');
        }
        return names.toString();
    }

    /**
     * The related type, the JSON array of ids and the note travel as intent extras; setup() takes
     * the activity through create, start and resume before the looper is idled.
     */
    static BookRelatedActivity open(String type, String ids, String note) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookRelatedActivity.class)
                .putExtra("relatedType", type).putExtra("relatedId", ids).putExtra("relatedNote", note);
        BookRelatedActivity activity = Robolectric.buildActivity(BookRelatedActivity.class, intent).setup().get();
        TestApp.idle();
        return activity;
    }

    @Test
    public void horrorFromShowMoreOpensOnMostStarredAndATapShowsTheBook() throws Exception {
        TestApp.seed("{\"firestore\": {" + BOOKS + "}}");
        MainActivity home = TestApp.start();

        Ui.tapShowMore(home, R.id.layoutNavTruyenMa);
        BookRelatedActivity related = Ui.next(BookRelatedActivity.class);

        assertEquals("Horror", ((TextView) related.findViewById(R.id.txtTitle)).getText().toString());
        // Show more for Horror opens on tab 1, Most-starred, rather than Newest.
        assertEquals(1, ((ViewPager2) related.findViewById(R.id.fragmentContainer)).getCurrentItem());
        RecyclerView top = Ui.tabList(related, 1);
        // The fourth numbers 9, 5 and 1 give C, A, B on Most-starred; the third numbers 300, 200
        // and 100 give B, C, A on Newest.
        Ui.await(() -> Ui.titles(top).equals("Ghost C;Ghost A;Ghost B;"));
        assertEquals("Ghost C;Ghost A;Ghost B;", Ui.titles(top));

        RecyclerView newest = Ui.tabList(related, 0);
        Ui.await(() -> Ui.titles(newest).equals("Ghost B;Ghost C;Ghost A;"));
        assertEquals("Ghost B;Ghost C;Ghost A;", Ui.titles(newest));

        newest.getChildAt(0).findViewById(R.id.layoutBook).performClick();
        // With quick view on, a tap opens a bottom sheet under this tag instead of another
        // activity.
        Ui.await(() -> related.getSupportFragmentManager().findFragmentByTag("bookQuickViewBottomDialog") != null);
        View quickView = related.getSupportFragmentManager().findFragmentByTag("bookQuickViewBottomDialog").getView();
        assertEquals("Ghost B", ((TextView) quickView.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theBookThatMeetsAnAdSlotIsListedAfterTheAd() throws Exception {
        StringBuilder books = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            books.append(i == 1 ? "" : ",").append(Ui.book("k" + i, "Book " + i, i, 100 - i, ", \"all_category_ids\": [\"c1\"]"));
        }
        TestApp.seed("{\"firestore\": {\"book\": {" + books + "}}}");
        TestApp.start();
        // commonConfig is static and shared, so the previous map is kept and put back in finally
        // even if the assertion fails.
        Map<String, Object> before = ConfigCacheService.commonConfig;
        try {
            ConfigCacheService.commonConfig = new HashMap<>(Collections.singletonMap("SETTING_SHOW_ADS_BOOK_ITEM", true));
            // A tablet's first page holds all 16: books 1 to 15, the ad slot, then book 16.
            RecyclerView top = Ui.tabList(open("CATEGORY", "[\"c1\"]", ""), 1);
            // The adapter count, not the child count, is checked, because not every item has to be
            // laid out as a child view.
            assertEquals(17, top.getAdapter().getItemCount());
        } finally {
            ConfigCacheService.commonConfig = before;
        }
    }

    @Test
    public void authorTypeAndLanguageFilterTheNewestList() throws Exception {
        TestApp.seed("{\"firestore\": {" + BOOKS + "}}");
        TestApp.start();

        BookRelatedActivity author = open("AUTHOR", "[\"a1\"]", "Ann");
        assertEquals("Author: Ann", ((TextView) author.findViewById(R.id.txtTitle)).getText().toString());
        // The author page opens on tab 0, Newest, where a1's books Ghost C (200) and Ghost A (100)
        // are listed.
        assertEquals(0, ((ViewPager2) author.findViewById(R.id.fragmentContainer)).getCurrentItem());
        RecyclerView byAuthor = Ui.tabList(author, 0);
        Ui.await(() -> Ui.titles(byAuthor).equals("Ghost C;Ghost A;"));
        assertEquals("Ghost C;Ghost A;", Ui.titles(byAuthor));

        RecyclerView byType = Ui.tabList(open("BOOK_TYPE", "[\"audio\"]", ""), 0);
        // Only the audio books o1 (400) and h2 (300) remain, in Newest order.
        Ui.await(() -> Ui.titles(byType).equals("Other;Ghost B;"));
        assertEquals("Other;Ghost B;", Ui.titles(byType));

        // The language list keeps the English books h3 and h2 and is read on tab 1, ordered by
        // stars 9 then 1.
        RecyclerView english = Ui.tabList(open("FOREIGN_LANGUAGE", "[]", "English"), 1);
        Ui.await(() -> Ui.titles(english).equals("Ghost C;Ghost B;"));
        assertEquals("Ghost C;Ghost B;", Ui.titles(english));
    }

    @Test
    public void categoryTitleUpButtonSubCategoriesAndGroups() throws Exception {
        // Only the closing "}}" at the end of CATEGORIES matches, so the replace adds a third
        // entry g1, whose id is the first CATEGORY_SGK id, to the category map.
        TestApp.seed("{\"firestore\": {" + CATEGORIES.replace("}}", "}, \"g1\": {\"id\": \"" + AllFragment.CATEGORY_SGK.get(0) + "\", \"name\": \"Grade One\"}}") + "}}");
        MainActivity home = TestApp.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookRelatedActivity.class)
                .putExtra("relatedType", "CATEGORY").putExtra("relatedId", "[\"c1\"]")
                .putExtra("relatedParentId", "p1").putExtra("relatedNote", "Poetry");
        BookRelatedActivity activity = Robolectric.buildActivity(BookRelatedActivity.class, intent).setup().get();
        TestApp.idle();

        // The title is built from relatedNote, and the up button appears because relatedParentId
        // is set.
        assertEquals("Genre: Poetry", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        View up = activity.findViewById(R.id.layoutUp);
        assertEquals(View.VISIBLE, up.getVisibility());
        up.performClick();
        CategoryDetailActivity parent = Ui.next(CategoryDetailActivity.class);
        assertEquals("Genre: Fiction", ((TextView) parent.findViewById(R.id.txtTitle)).getText().toString());
        RecyclerView children = parent.findViewById(R.id.districtRecyclerView);
        // The parent screen lists p1's children in weight order.
        Ui.await(() -> names(children).equals("Drama;Poetry;"));
        assertEquals("Drama;Poetry;", names(children));

        BookRelatedActivity two = open("CATEGORY", "[\"c1\", \"c2\"]", "");
        // With two ids, an empty note and no parent id, the title is plain "Genre" and the up
        // button is hidden.
        assertEquals("Genre", ((TextView) two.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.GONE, two.findViewById(R.id.layoutUp).getVisibility());

        Ui.tapShowMore(home, R.id.layoutNavSgk);
        CategoryGroupActivity group = Ui.next(CategoryGroupActivity.class);
        RecyclerView grades = group.findViewById(R.id.districtRecyclerView);
        // The grade group lists the g1 category seeded above under its name.
        Ui.await(() -> names(grades).equals("Grade One;"));
        assertEquals("Grade One;", names(grades));
    }

    @Test
    public void extendRowsAndTheEnglishPageListTheirCategoriesByStars() throws Exception {
        // The screen asks for rows from a random weight below 500 up, so a heavier row always shows.
        TestApp.seed("{\"firestore\": {\"extend_book_config\": {\"e1\": {\"id\": \"e1\", \"name\": \"Classics\", \"categoryIds\": [\"s1\"], \"weight\": 600}},"
                + "\"book\": {" + Ui.book("x1", "Verse", 1, 3, ", \"all_category_ids\": [\"s1\"]") + ","
                + Ui.book("x2", "Ode", 2, 8, ", \"all_category_ids\": [\"s1\"]") + ","
                + Ui.book("x3", "Toeic Drill", 3, 1, ", \"all_category_ids\": [\"" + StudyEnglishActivity.CATEGORY_TODAY.get(0) + "\"]") + "}}}");
        MainActivity home = TestApp.start();

        home.findViewById(R.id.layoutShowExtend).performClick();
        ExtendBookActivity extend = Ui.next(ExtendBookActivity.class);
        RecyclerView rows = extend.findViewById(R.id.recyclerView);
        // Ode has 8 stars and Verse 3, so Ode comes first within the Classics row.
        Ui.await(() -> rows.getChildCount() > 0 && Ui.titles(rows.getChildAt(0).findViewById(R.id.recyclerViewData)).equals("Ode;Verse;"));
        assertEquals("Classics", ((TextView) rows.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("Ode;Verse;", Ui.titles(rows.getChildAt(0).findViewById(R.id.recyclerViewData)));

        home.findViewById(R.id.layoutNavHocTiengAnh).performClick();
        StudyEnglishActivity english = Ui.next(StudyEnglishActivity.class);
        RecyclerView today = english.findViewById(R.id.recyclerViewToday);
        // Toeic Drill carries the first CATEGORY_TODAY id, so it shows in the page's today list.
        Ui.await(() -> Ui.titles(today).equals("Toeic Drill;"));
        assertEquals("Toeic Drill;", Ui.titles(today));
        english.findViewById(R.id.layoutNavToeic).performClick();
        CategoryDetailActivity toeic = Ui.next(CategoryDetailActivity.class);
        assertEquals("Genre: TOEIC", ((TextView) toeic.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void anExtendRowWithoutBooksSaysSo() throws Exception {
        // The row asks for category s9, which no seeded book has.
        TestApp.seed("{\"firestore\": {\"extend_book_config\": {\"e2\": {\"id\": \"e2\", \"name\": \"Empty\", \"categoryIds\": [\"s9\"], \"weight\": 600}}, " + BOOKS + "}}");
        MainActivity home = TestApp.start();

        home.findViewById(R.id.layoutShowExtend).performClick();
        RecyclerView rows = Ui.next(ExtendBookActivity.class).findViewById(R.id.recyclerView);
        // The row shows its no-data text instead of staying blank.
        Ui.await(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.txtNoData).getVisibility());
    }
}
