/*
 * Drives the Search tab of MainActivity under Robolectric against one JSON seed holding remote
 * config, realtime-database suggestions and keywords, and Firestore books, authors, categories,
 * quotations and user collections. Tests open the tab through openSearch, reach each pager page
 * through page, and wait for asynchronous loads with TestApp.await. They match results by
 * collecting shown text with texts. Writes to the stores are checked by reading their JSON files
 * in the app's files directory with read.
 */
package com.nortazo.tamarind.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.nortazo.tamarind.TestApp.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.impl.FirebaseConfigServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SearchTest {

    /**
     * Flags turn on the realtime database and collection of failed keywords. Suggestion s1 stores
     * unaccented text with accented visibleText. Book b1 has keyword and exact-keyword lists that
     * both the accented and the unaccented query match. Each other collection holds rows whose
     * keywords the tab queries below match or miss.
     */
    private static final String SEED = "{"
            + "\"remoteConfig\": {\"common_config\": \"{\\\"SETTING_ENABLE_REALTIME_DB\\\": true,"
            + " \\\"SETTING_COLLECT_FAILED_KEYWORD\\\": true}\"},"
            + "\"database\": {"
            + " \"tamarind-suggestion\": {\"book\": {\"s1\": {\"text\": \"truyen kieu\", \"visibleText\": \"Truyện Kiều\", \"weight\": 1}}},"
            + " \"tamarind-keyword\": {\"book\": {\"k1\": {\"id\": \"k1\", \"name\": \"số đỏ\", \"search_count\": -4, \"time\": -1}}}},"
            + "\"firestore\": {"
            + " \"book\": {"
            + "  \"b1\": {\"id\": \"b1\", \"name\": \"Truyện Kiều\", \"lang\": \"vi\", \"book_type\": \"poem\", \"time\": 2,"
            + "   \"keywords\": [\"truyen\", \"truyen kieu\", \"kieu\"], \"exact_keywords\": [\"truyện kiều\", \"truyen kieu\"],"
            + "   \"statistic\": {\"favorite_count\": 9}},"
            + "  \"b2\": {\"id\": \"b2\", \"name\": \"Số Đỏ\", \"lang\": \"vi\", \"book_type\": \"epub\", \"time\": 1,"
            + "   \"keywords\": [\"so\", \"so do\", \"do\"], \"exact_keywords\": [\"so do\"], \"statistic\": {\"favorite_count\": 3}}},"
            + " \"author\": {\"a1\": {\"id\": \"a1\", \"name\": \"Nguyễn Du\", \"description\": \"Poet\", \"keywords\": [\"nguyen\", \"nguyen du\", \"du\"]},"
            + "  \"a2\": {\"id\": \"a2\", \"name\": \"Vũ Trọng Phụng\", \"keywords\": [\"vu\", \"vu trong phung\"]}},"
            + " \"category\": {\"c1\": {\"id\": \"c1\", \"name\": \"Thơ lục bát\", \"type\": \"normal\", \"keywords\": [\"tho\", \"tho luc bat\"]}},"
            + " \"quotations\": {\"q1\": {\"id\": \"q1\", \"description\": \"Trăm năm trong cõi người ta\", \"book_type\": \"quotations\","
            + "   \"keywords\": [\"tram nam\", \"nguoi ta\"], \"statistic\": {\"favorite_count\": 1}}},"
            + " \"user_collection\": {\"uc1\": {\"id\": \"uc1\", \"name\": \"Thơ hay\", \"publicAccess\": \"public_mode\","
            + "   \"keywords\": [\"tho hay\", \"tho\"], \"statistic\": {\"favorite_count\": 2}}}}"
            + "}";

    /**
     * From the Search tab: the box is empty, so the top keywords show; a typed prefix brings the
     * suggestion, whose tap finds the book; the query with and without accents finds the same book;
     * a signed-in search is counted, a query with no result is collected; the voice button asks
     * the system recogniser and a cancelled answer searches nothing.
     */
    @Test
    public void findsBooksFromTheSearchTab() throws Exception {
        TestApp.seed(SEED);
        MainActivity main = TestApp.start();
        // Remote Config is read once per process: a fresh process reads this test's seed.
        FirebaseConfigServiceImpl.firebaseRemoteConfig = null;
        // The config is loaded again, and the realtime-database flag is awaited as true, so the
        // later checks run with this seed's flags in force.
        ConfigCacheService.loadCommonConfig();
        assertTrue(await(() -> ConfigCacheService.getSettingEnableRealtimeDb()));
        Fragment search = openSearch(main);
        View root = search.getView();
        SearchView box = root.findViewById(R.id.searchView);
        View books = page(search, 0);

        // With an empty box the top keywords from tamarind-keyword show and the result layout
        // stays hidden.
        assertTrue(await(() -> texts(books.findViewById(R.id.recyclerViewTopKeyword)).contains("số đỏ")));
        assertEquals(View.GONE, books.findViewById(R.id.layoutSearchResult).getVisibility());

        // Typing "Truy" without submitting asks for suggestions; exactly one row, s1, must come
        // back.
        box.setQuery("Truy", false);
        assertTrue(await(() -> box.getSuggestionsAdapter() != null && box.getSuggestionsAdapter().getCount() == 1));
        CursorAdapter suggestions = box.getSuggestionsAdapter();
        // The suggestion row is built with a throwaway parent so its text can be read and clicked.
        View row = suggestions.getView(0, null, new FrameLayout(main));
        assertEquals("Truyện Kiều", ((TextView) row.findViewById(R.id.tvSearchTerm)).getText().toString());
        row.performClick();
        // The click puts the suggestion's unaccented text into the box, and that query finds only
        // b1.
        assertEquals("truyen kieu", box.getQuery().toString());
        assertTrue(await(() -> shows(books, "Truyện Kiều")));
        assertFalse(texts(books.findViewById(R.id.recyclerView)).contains("Số Đỏ"));

        signIn();
        // Capitals, accents, repeated spaces and "!" still find b1, and a signed-in search writes
        // the raw query text to the keyword store's file.
        box.setQuery("TRUYỆN   Kiều!", true);
        assertTrue(await(() -> shows(books, "Truyện Kiều")));
        assertTrue(await(() -> read(main, "firebase_database/tamarind-keyword.json").contains("TRUYỆN   Kiều!")));

        // A query with no match shows the no-data text and is collected into the Firestore file.
        box.setQuery("không có", true);
        assertTrue(await(() -> books.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE));
        assertTrue(await(() -> read(main, "firestore.json").contains("không có")));

        root.findViewById(R.id.btnVoice).performClick();
        // The voice button starts the recogniser for a result; answering RESULT_CANCELED leaves
        // no-data visible, so nothing new was searched.
        Intent voice = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        shadowOf(main).receiveResult(voice, Activity.RESULT_CANCELED, null);
        TestApp.idle();
        assertEquals(View.VISIBLE, books.findViewById(R.id.txtNoData).getVisibility());
    }

    /** Each tab runs its own query on the typed text, accents or not. */
    @Test
    public void eachTabFindsItsOwnItems() throws Exception {
        TestApp.seed(SEED);
        MainActivity main = TestApp.start();
        Fragment search = openSearch(main);
        SearchView box = search.getView().findViewById(R.id.searchView);
        ViewPager2 pager = search.getView().findViewById(R.id.fragmentContainer);

        // Each case is tab index, query and expected text: authors, categories, quotations and
        // user collections, mixing accented and unaccented queries.
        String[][] cases = {
                {"1", "nguyen du", "Nguyễn Du"},
                {"2", "Thơ", "Thơ lục bát"},
                {"3", "trăm năm", "Trăm năm trong cõi người ta"},
                {"4", "tho", "Thơ hay"},
        };
        for (String[] c : cases) {
            int tab = Integer.parseInt(c[0]);
            pager.setCurrentItem(tab, false);
            TestApp.idle();
            box.setQuery(c[1], true);
            assertTrue(c[2], await(() -> shows(page(search, tab), c[2])));
        }
        // a2's keywords do not match "nguyen du", so it stays out of the author results.
        assertFalse(texts(page(search, 1)).contains("Vũ Trọng Phụng"));
        pager.setCurrentItem(0, false);
        TestApp.idle();
    }

    /** The same quotations search run twice keeps its page, and one load-more brings the next. */
    @Test
    public void repeatedSearchStillLoadsTheNextPage() throws Exception {
        // Six quotation rows, m1 to m6, share the keyword "mua xuan" with favourite counts 9 down
        // to 4. Each row ends with a comma because it is put before the seeded q1.
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            rows.append("\"m").append(i).append("\": {\"id\": \"m").append(i)
                    .append("\", \"description\": \"Xuân ").append(i).append("\", \"book_type\": \"quotations\",")
                    .append(" \"keywords\": [\"mua xuan\"], \"statistic\": {\"favorite_count\": ").append(10 - i).append("}},");
        }
        // Splicing right after the opening of quotations keeps the seed valid JSON.
        TestApp.seed(SEED.replace("\"quotations\": {", "\"quotations\": {" + rows));
        MainActivity main = TestApp.start();
        Fragment search = openSearch(main);
        SearchView box = search.getView().findViewById(R.id.searchView);
        ((ViewPager2) search.getView().findViewById(R.id.fragmentContainer)).setCurrentItem(3, false);
        TestApp.idle();
        box.setQuery("mùa xuân", true);
        assertTrue(await(() -> shows(page(search, 3), "Xuân 1")));
        // The same submit again must not lose the paging state; the list still holds 5 of the 6
        // rows after it.
        box.setQuery("mùa xuân", true);
        TestApp.idle();

        RecyclerView list = page(search, 3).findViewById(R.id.recyclerView);
        assertEquals(5, list.getAdapter().getItemCount());
        View loadMore = page(search, 3).findViewById(R.id.progressLoadMore);
        // Scrolling to the end first puts the last row in view before the scroll state changes.
        list.scrollBy(0, 100000);
        // One load-more: the scroll state goes to settling and straight back to idle.
        list.smoothScrollBy(0, 1);
        list.stopScroll();
        // Load-more shows its progress at once, then hides it when the sixth row arrives: 5 + 1 =
        // 6.
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        assertTrue(await(() -> loadMore.getVisibility() == View.GONE));
        assertEquals(6, list.getAdapter().getItemCount());
        // The typed keyword is static: cleared, so it is not searched again on the next test's tabs.
        box.setQuery("", false);
        TestApp.idle();
    }

    /**
     * Selects the search entry in the bottom navigation and finds the tab's fragment by its tag.
     * It resets the pager to page 0 and idles after each step so the fragments and their views
     * exist when this returns.
     */
    public static Fragment openSearch(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_search);
        TestApp.idle();
        Fragment search = main.getSupportFragmentManager().findFragmentByTag("3");
        ((ViewPager2) search.getView().findViewById(R.id.fragmentContainer)).setCurrentItem(0, false);
        TestApp.idle();
        return search;
    }

    private static View page(Fragment search, int tab) {
        // "f" plus the position is the tag ViewPager2's fragment adapter gives a page when item
        // ids are positions; the message names the tab if it is missing.
        Fragment page = search.getChildFragmentManager().findFragmentByTag("f" + tab);
        assertNotNull("tab " + tab, page);
        return page.getView();
    }

    /**
     * True only when the result layout is visible and some text in the result list equals the
     * wanted text.
     */
    private static boolean shows(View page, String text) {
        return page.findViewById(R.id.layoutSearchResult).getVisibility() == View.VISIBLE
                && texts(page.findViewById(R.id.recyclerView)).contains(text);
    }

    /**
     * Waits until FirebaseAuth reports a current user, so searches that follow run signed in.
     */
    public static void signIn() {
        Stores.signIn("bob@example.com", "Bob");
        assertTrue(await(() -> FirebaseAuth.getInstance().getCurrentUser() != null));
    }

    /**
     * Returns "" for a missing file or any read error, so an await on its contents stays false
     * until the file is written.
     */
    public static String read(Activity activity, String name) {
        try {
            File file = new File(activity.getFilesDir(), name);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Texts of the TextViews under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
