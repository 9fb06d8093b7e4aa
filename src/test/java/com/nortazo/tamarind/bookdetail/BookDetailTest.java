/*
 * Robolectric tests that drive the book detail screen through the app: each test seeds a store
 * with TestApp.seed, starts the app and then opens BookDetailActivity. It is opened either through
 * OpenBookService or, through openDetail, by saving the book under LAST_BOOK_NAVIGATE and passing
 * its id. waitFor polls while advancing the main looper, offMain moves blocking service reads onto
 * a worker thread, and call lets throwing reads sit inside waitFor's Supplier. Assertions compare
 * what the screen shows with what the service reads back from the store, covering shown fields,
 * tabs per book type, sharing, favourites, chapter search, rotation and the other tabs.
 */
package com.nortazo.tamarind.bookdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.LoginActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.NewsProvider;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.model.UserFavouriteBook;
import com.nortazo.tamarind.notification.Stores;
import com.nortazo.tamarind.repository.FavouriteBookRepository;
import com.nortazo.tamarind.repository.ReadingBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.INewsSearchService;
import com.nortazo.tamarind.service.NewsSearchFactory;
import com.nortazo.tamarind.service.OpenBookService;
import com.nortazo.tamarind.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.tamarind.ui.activity.bookdetail.bookrelated.BookRelatedFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.collection.AddCollectionDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.comment.CommentFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.errorreport.ErrorReportFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.purchase.PurchaseFragment;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.SearchTocDialog;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.TocFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@RunWith(AppTestRunner.class)
public class BookDetailTest {

    /**
     * Fixture book b1: favourite count 5 and download count 7 are the numbers the screen tests
     * expect, and it has two affiliate links and two chapters with weights 0 and 1. "chapters"
     * must stay the last key, because book() replaces everything from it to the closing brace.
     */
    static final String BOOK = "{\"id\":\"b1\",\"name\":\"The Tale\",\"author\":{\"id\":\"a1\",\"name\":\"Ann Lee\",\"description\":\"Writer\"},"
            + "\"category\":{\"id\":\"c1\",\"name\":\"Novel\"},\"supplementCategories\":[{\"id\":\"c1\",\"name\":\"Novel\"}],"
            + "\"all_category_ids\":[\"c1\"],\"book_type\":\"story_epub\",\"status\":\"Full\",\"lang\":\"vi\",\"description\":\"<p>A long tale</p>\","
            + "\"statistic\":{\"favorite_count\":5,\"download_count\":7},\"time\":1,"
            + "\"affiliateLinks\":[{\"provider\":\"tiki\",\"url\":\"https://tiki.vn/b1\"},{\"provider\":\"fahasa\",\"url\":\"https://fahasa.com/b1\"}],"
            + "\"chapters\":[{\"id\":\"ch1\",\"bookId\":\"b1\",\"name\":\"chapter one\",\"weight\":0},{\"id\":\"ch2\",\"bookId\":\"b1\",\"name\":\"chapter two\",\"weight\":1}]}";

    /**
     * Polls up to 200 times and returns the first value that is neither null nor Boolean.FALSE. A
     * Boolean supplier therefore acts as a condition, and any other supplier hands back its value.
     * Example: a supplier giving false, false, true returns TRUE on the third pass. Gives up with
     * an AssertionError after at least 200 × 25 ms = 5 s of real time.
     */
    public static <T> T waitFor(Supplier<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(25);
            // Advancing the main looper lets callbacks posted to the UI thread run; without it,
            // results delivered to the main thread would never arrive while the test waits.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("timed out");
    }

    /** The detail screen as the book lists open it: the book under LAST_BOOK_NAVIGATE, its id as the extra. */
    public static BookDetailActivity openDetail(String bookJson) {
        // The book JSON is saved before the activity is built, so it is already in place when the
        // screen starts with only the id extra.
        new StateRepository(MyApplication.getAppContext()).save(new RealmState("LAST_BOOK_NAVIGATE", bookJson));
        Intent intent = new Intent(MyApplication.getAppContext(), BookDetailActivity.class).putExtra("bookId", "b1");
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        TestApp.idle();
        return detail;
    }

    /** Runs Firestore reads off the main thread, where the service's Tasks.await may block. */
    static <T> T offMain(Callable<T> call) throws Exception {
        // One slot carries either the call's result or its exception back from the worker thread.
        AtomicReference<Object> result = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                result.set(e);
            }
        });
        thread.start();
        // Waits at most 5 s; if the call is still running, the slot is empty and offMain returns
        // null.
        thread.join(5000);
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        return (T) result.get();
    }

    static long favouriteCount(INewsSearchService service) throws Exception {
        // Reads b1's favourite count from the service, not the screen, so tests can check the
        // stored counter separately from the displayed one.
        return offMain(() -> service.getBooks(Arrays.asList("b1")).get(0).getStatistic().getFavoriteCount());
    }

    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Looks only at the manager's direct fragments and returns the first of the type, or null.
        // Nested ones, such as SearchTocDialog, need the owning fragment's child manager.
        return manager.getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    static String tabs(BookDetailActivity detail) {
        TabLayout tabLayout = detail.findViewById(R.id.tabLayout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Joins titles with "|" and no leading separator; tabs A, B, C give "A|B|C".
            titles.append(i == 0 ? "" : "|").append(tabLayout.getTabAt(i).getText());
        }
        return titles.toString();
    }

    static String text(BookDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void anOpenedBookShowsItsDetailScreen() throws Exception {
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + BOOK + "}}}");
        MainActivity main = TestApp.start();
        // A book list or a push hands the id to OpenBookService, which fetches the book, keeps it
        // under LAST_BOOK_NAVIGATE and starts the detail screen.
        OpenBookService.getInstance().openBook(main, "b1");

        // getNextStartedActivity removes each intent it returns, so intents for other screens are
        // consumed until the detail screen's appears.
        Intent open = waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && BookDetailActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // The screen is built from the intent the app produced, so its extras are exactly what
        // OpenBookService passed.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, open).setup().get();
        TestApp.idle();

        assertEquals("The Tale", text(detail, R.id.txtTitle));
        assertEquals("Ann Lee", text(detail, R.id.txtAuthor));
        // "5" and "7" come from the fixture's statistic favorite_count and download_count.
        assertEquals("5", text(detail, R.id.txtFavourite));
        assertEquals("7", text(detail, R.id.txtDownload));
        assertEquals("Read story", text(detail, R.id.txtDocSach));
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.recyclerViewCategory)).getAdapter().getItemCount());
        // A story_epub with chapters gets six tabs starting with Chapters; the type test shows the
        // same type with no chapters starting with About.
        assertEquals("Chapters|Description|Comments|Buy|Related|Report error", tabs(detail));
    }

    @Test
    public void theSharedLinkOpensTheBook() throws Exception {
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + BOOK + "}}}");
        TestApp.start();
        BookDetailActivity detail = openDetail(BOOK);
        detail.findViewById(R.id.layoutShare).performClick();
        Intent chooser = waitFor(() -> shadowOf(detail).getNextStartedActivity());
        // The click starts a chooser, and the shared text sits in the wrapped intent under
        // EXTRA_INTENT.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Name, a blank line, then the description with its <p> tags gone.
        assertTrue(text.startsWith("The Tale\n\nA long tale\n\n"));

        // The link at the end of the text opens the app, which opens the book.
        Uri link = Uri.parse(text.substring(text.lastIndexOf('\n') + 1));
        // Starting MainActivity with ACTION_VIEW on the link stands for the user tapping it
        // outside the app.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent open = waitFor(() -> shadowOf(opened).getNextStartedActivity());
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("b1", open.getStringExtra("bookId"));
    }

    static String book(String type, String chapters) {
        // Swaps the type string, then a greedy regex replaces from "chapters": to the final brace
        // with the given array. Example: book("poem", "[]") ends in "chapters":[]}.
        return BOOK.replace("\"story_epub\"", "\"" + type + "\"").replaceFirst("\"chapters\":.*}$", "\"chapters\":" + chapters + "}");
    }

    @Test
    public void theTabsAndTheReadButtonFollowTheBookType() throws Exception {
        TestApp.seed("{}");
        TestApp.start();
        // Each row holds the book type, its chapter array, the expected tab titles and the
        // expected read-button label.
        String[][] cases = {
                {"story_epub", "[]", "About|Comments|Buy|Related|Report error", "Read story"},
                {"comic", "[{\"id\":\"p1\",\"bookId\":\"b1\",\"name\":\"page\",\"weight\":0}]", "Chapters|Description|Comments|Buy|Related|Report error", "Read comic"},
                {"audio", "[{\"id\":\"t1\",\"bookId\":\"b1\",\"name\":\"track\",\"href\":\"a%20b.mp3\",\"weight\":0}]", "Comments|About|Buy|Related|Report error", "Listen"},
                {"poem", "[]", "Comments|Related|About|Buy|Report error", "Read book"},
                {"epub", "[]", "About|Comments|Buy|Related|Report error", "Read book"},
        };
        for (String[] c : cases) {
            BookDetailActivity detail = openDetail(book(c[0], c[1]));
            // The type is the assertion message, so a failure names the case.
            assertEquals(c[0], c[2], tabs(detail));
            assertEquals(c[0], c[3], text(detail, R.id.txtDocSach));
            // Each screen is finished before the next; openDetail overwrites LAST_BOOK_NAVIGATE
            // for every case.
            detail.finish();
        }
    }

    @Test
    public void aSignedOutFavouriteAsksToSignInAndStoresNothing() throws Exception {
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + BOOK + "}}}");
        MainActivity main = TestApp.start();
        BookDetailActivity detail = openDetail(BOOK);

        detail.findViewById(R.id.btnFavourite).performClick();

        // No sign-in happens in this test, so the star sends the user to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new FavouriteBookRepository(main).isExists("b1"));
        // The stored count stays at the fixture's 5.
        assertEquals(5L, favouriteCount(NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)));
    }

    @Test
    public void aSignedInFavouriteIsStoredOffersMyCollectionsAndBumpsTheStarsOnceADay() throws Exception {
        // Sign-in comes first so the seeded collection col1 can name this uid as its owner.
        String uid = Stores.signIn("reader@example.com", "Reader");
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + BOOK + "},\"user_collection\":{\"col1\":{\"id\":\"col1\","
                + "\"name\":\"Evening\",\"user\":{\"id\":\"" + uid + "\"},\"time\":1,\"collectionBooks\":[],\"covers\":[\"c.jpg\"]}}}}");
        TestApp.start();
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        BookDetailActivity detail = openDetail(BOOK);
        View star = detail.findViewById(R.id.btnFavourite);

        star.performClick();
        // The screen moves from 5 to 6 first; the store is then checked for the same 6.
        waitFor(() -> "6".equals(text(detail, R.id.txtFavourite)));
        assertEquals(6L, favouriteCount(service));
        // The favourite written by the service reads back with the values it was given.
        UserFavouriteBook stored = waitFor(() -> call(() -> offMain(() -> service.searchFavouriteBook(null, uid, 1, 10, null).getRows().stream().findFirst().orElse(null))));
        assertEquals("b1", stored.getBookId());
        assertEquals(uid, stored.getUser().getId());
        assertEquals("story_epub", stored.getExtras().get("BOOK_TYPE"));
        assertEquals("UNREAD", stored.getExtras().get("READING_STATUS"));

        // Favouriting offers the user's collections; ticking one adds the book to it.
        AddCollectionDialog dialog = waitFor(() -> (AddCollectionDialog) detail.getSupportFragmentManager().findFragmentByTag("addBookCollectionDialog"));
        RecyclerView collections = dialog.getView().findViewById(R.id.recyclerView);
        waitFor(() -> collections.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list makes it bind rows; without this, getChildAt(0) would
        // be null.
        collections.measure(0, 0);
        collections.layout(0, 0, 600, 600);
        ((CheckBox) collections.getChildAt(0).findViewById(R.id.cbSelect)).performClick();
        // Waits until collection col1 holds exactly one book.
        waitFor(() -> call(() -> offMain(() -> service.getCollections(Arrays.asList("col1")).get(0).getCollectionBooks().size() == 1)));

        // Un-favourite, then favourite again the same day: the record comes back, the stars stay.
        star.performClick();
        waitFor(() -> call(() -> offMain(() -> service.isFavouriteBook("b1", uid) == null)));
        // The star is tapped again only once it is clickable again.
        waitFor(star::isClickable);
        star.performClick();
        waitFor(() -> call(() -> offMain(() -> service.isFavouriteBook("b1", uid))));
        // Favouriting again on the same day leaves the count at 6, not 7.
        assertEquals(6L, favouriteCount(service));
        assertEquals("6", text(detail, R.id.txtFavourite));
    }

    @Test
    public void aSignedInFavouriteOfABookWithoutAnAuthorIsStored() throws Exception {
        String uid = Stores.signIn("reader@example.com", "Reader");
        // Removes the whole author object, so the stored book has no author field.
        String noAuthor = BOOK.replace("\"author\":{\"id\":\"a1\",\"name\":\"Ann Lee\",\"description\":\"Writer\"},", "");
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + noAuthor + "}}}");
        TestApp.start();
        INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        BookDetailActivity detail = openDetail(noAuthor);
        View star = detail.findViewById(R.id.btnFavourite);
        waitFor(star::isClickable);

        star.performClick();
        waitFor(() -> call(() -> offMain(() -> service.isFavouriteBook("b1", uid))));
    }

    /**
     * Exact 600×1200 specs give the list a real size so it lays out rows that tests can pick with
     * getChildAt.
     */
    static RecyclerView laidOut(View root) {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        return list;
    }

    @Test
    public void theChapterSearchFindsAChapterAndItsTapReachesTheReader() throws Exception {
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + BOOK + "}}}");
        MainActivity main = TestApp.start();
        BookDetailActivity detail = openDetail(BOOK);
        // The contents tab appears among the activity's fragments once the pager has created it.
        TocFragment toc = waitFor(() -> fragment(detail.getSupportFragmentManager(), TocFragment.class));

        toc.getView().findViewById(R.id.btnSearchToc).performClick();
        TestApp.idle();
        // The search dialog is owned by the contents fragment's child manager, not by the
        // activity's.
        SearchTocDialog search = fragment(toc.getChildFragmentManager(), SearchTocDialog.class);
        ((SearchView) search.getView().findViewById(R.id.searchView)).setQuery("TWO", false);
        RecyclerView found = laidOut(search.getView());
        assertEquals(1, found.getAdapter().getItemCount());
        // The tap runs the open at once; the looper is not run after it, as the open's progress
        // dialog animates without end here.
        found.getChildAt(0).findViewById(R.id.layoutName).performClick();

        StateRepository state = new StateRepository(main);
        // Tapping the result saves the chapter id under LAST_READ_CHAPTER_b1 and adds b1 to the
        // reading list.
        assertEquals("ch2", state.getValueById("LAST_READ_CHAPTER_b1"));
        assertTrue(new ReadingBookRepository(main).isExists("b1"));
        // The open went past the ad gate into the chapter opening.
        for (int i = 0; i < 100 && !state.isExists("HAS_READINGb1"); i++) {
            Thread.sleep(20);
        }
        assertTrue(state.isExists("HAS_READINGb1"));
    }

    @Test
    public void theChapterSearchRecreatedByRotationStillListsTheChapters() throws Exception {
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + BOOK + "}}}");
        TestApp.start();
        new StateRepository(MyApplication.getAppContext()).save(new RealmState("LAST_BOOK_NAVIGATE", BOOK));
        // Same start as openDetail, but the controller is kept so the activity can be recreated.
        ActivityController<BookDetailActivity> detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(MyApplication.getAppContext(), BookDetailActivity.class).putExtra("bookId", "b1")).setup();
        TestApp.idle();
        TocFragment toc = waitFor(() -> fragment(detail.get().getSupportFragmentManager(), TocFragment.class));
        toc.getView().findViewById(R.id.btnSearchToc).performClick();
        TestApp.idle();

        // recreate tears the activity down and rebuilds it as a rotation does, with fragments
        // restored by their managers.
        detail.recreate();
        TestApp.idle();
        // Each top-level fragment's child manager is searched, since the dialog comes back nested
        // under the restored contents fragment.
        SearchTocDialog search = detail.get().getSupportFragmentManager().getFragments().stream()
                .map(f -> fragment(f.getChildFragmentManager(), SearchTocDialog.class)).filter(Objects::nonNull).findFirst().get();
        // With no query, both chapters are listed.
        assertEquals(2, laidOut(search.getView()).getAdapter().getItemCount());
    }

    @Test
    public void thePurchaseAndRelatedTabsListTheirItemsAndTheAuthorOpensHisPage() throws Exception {
        // A second book b2 named Other Tale; the quoted "b1" replacement also moves its chapters'
        // bookId to b2.
        String other = BOOK.replace("\"b1\"", "\"b2\"").replace("The Tale", "Other Tale").replace("\"time\":1", "\"time\":2");
        TestApp.seed("{\"firestore\":{\"book\":{\"b1\":" + BOOK + ",\"b2\":" + other + "}}}");
        MainActivity main = TestApp.start();
        BookDetailActivity detail = openDetail(BOOK);
        ViewPager2 pager = detail.findViewById(R.id.fragmentContainer);

        // Page 3 is the Buy tab in the order Chapters|Description|Comments|Buy|Related|Report
        // error.
        pager.setCurrentItem(3, false);
        PurchaseFragment purchase = waitFor(() -> fragment(detail.getSupportFragmentManager(), PurchaseFragment.class));
        RecyclerView links = laidOut(purchase.getView());
        assertEquals(2, links.getAdapter().getItemCount());
        // The first link is the fixture's first affiliate link, so the view intent carries its
        // URL.
        links.getChildAt(0).findViewById(R.id.layoutCatName).performClick();
        Intent shop = waitFor(() -> shadowOf(detail).getNextStartedActivity());
        assertEquals("https://tiki.vn/b1", shop.getDataString());

        pager.setCurrentItem(4, false);
        BookRelatedFragment related = waitFor(() -> fragment(detail.getSupportFragmentManager(), BookRelatedFragment.class));
        RecyclerView books = related.getView().findViewById(R.id.recyclerView);
        // The store holds two books, and the related list is expected to reach two items.
        waitFor(() -> books.getAdapter().getItemCount() == 2);
        // The comment and error-report tabs open too.
        pager.setCurrentItem(2, false);
        waitFor(() -> fragment(detail.getSupportFragmentManager(), CommentFragment.class));
        pager.setCurrentItem(5, false);
        waitFor(() -> fragment(detail.getSupportFragmentManager(), ErrorReportFragment.class));

        detail.findViewById(R.id.txtAuthor).performClick();
        Intent author = waitFor(() -> shadowOf(detail).getNextStartedActivity());
        assertEquals(AuthorDetailActivity.class.getName(), author.getComponent().getClassName());
        // The tapped author is saved as JSON under LAST_AUTHOR_NAVIGATE before the author page
        // starts.
        assertTrue(new StateRepository(main).getValueById("LAST_AUTHOR_NAVIGATE").contains("Ann Lee"));
    }

    /**
     * Wraps any checked exception in a RuntimeException so Callable code can run inside Supplier
     * lambdas.
     */
    static <T> T call(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
