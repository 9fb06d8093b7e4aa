/*
 * Opens books through the app's detail screen under Robolectric and checks what the reader does.
 * The cases are an EPUB whose pages turn and whose position is saved, a reward-ad prompt before an
 * unpaid read, and an audio chapter opened after an interstitial. The failure path covers files
 * that cannot be fetched or opened. Book files come from a BookServer. bookJson builds the
 * catalogue JSON that this class and DownloadBookTest hand to the app, and stopApp is their shared
 * teardown. Results are read from started intents, view trees, the event bus and the reader's
 * stored progression.
 */
package com.nortazo.tamarind.reader;

import static com.nortazo.tamarind.bookdetail.BookDetailTest.openDetail;
import static com.nortazo.tamarind.bookdetail.BookDetailTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.favourite.NewProcess;
import com.nortazo.tamarind.r23.R23Helper;
import com.nortazo.tamarind.r23.R23ServerHolder;
import com.nortazo.tamarind.repository.StateRepository;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.tamarind.model.event.OnOpenBookFailedEvent;
import com.nortazo.tamarind.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.TocFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.testapp.bookshelf.BookUtils;
import org.readium.r2.testapp.data.BookRepository;
import org.readium.r2.testapp.data.db.AppDatabase;
import org.readium.r2.testapp.reader.ReaderActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.nortazo.tamarind.utils.FileCacheUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppTestRunner.class)
public class ReadBookTest {

    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = new BookServer();
        // Every test here can point a book at "/b1.epub", a two-page archive.
        server.files.put("/b1.epub", BookServer.epub("Tiny", "First page text", "Second page text"));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        stopApp();
    }

    /** The test's app ends as its process would (its audio server stops), and its screens leave the event bus: the
        next test's are the only subscribers. */
    static void stopApp() throws Exception {
        RuntimeEnvironment.getApplication().onTerminate(); // it leaves the event bus itself
        NewProcess.unregisterScreens();
    }

    static String bookJson(String id, String type, String ext, String url, long numId, String chapters) {
        // The cover url swaps the last path segment of url, so ".../b1.epub" becomes ".../c.png",
        // which BookServer serves. "size":100 appears only in book_file, which a hash test relies
        // on when editing this string. chapters is inserted raw and must already be a JSON array.
        return "{\"id\":\"" + id + "\",\"name\":\"Tiny\",\"category\":{\"id\":\"k1\",\"name\":\"Novels\"},\"supplementCategories\":[{\"id\":\"k1\",\"name\":\"Novels\"}],\"cover\":{\"id\":\"c" + id + "\",\"url\":\"" + url.replaceFirst("[^/]*$", "c.png")
                + "\",\"ext\":\"png\",\"time\":1},\"author\":{\"id\":\"a1\",\"name\":\"Ann\"},\"book_type\":\"" + type + "\","
                + "\"book_file\":{\"id\":\"f" + id + "\",\"name\":\"" + id + "." + ext + "\",\"url\":\"" + url + "\",\"ext\":\"" + ext
                + "\",\"numId\":" + numId + ",\"size\":100,\"time\":1},\"statistic\":{\"downloadCount\":0,\"favoriteCount\":0},"
                + "\"chapters\":" + chapters + ",\"time\":1}";
    }

    static Double progression(MainActivity main, long readerBookId) throws Exception {
        // Seeded with the string "none", so a null answer from the handler differs from no answer
        // yet.
        AtomicReference<Object> result = new AtomicReference<>("none");
        new BookUtils(main, R23ServerHolder.getInstance().getR23App(), R23Helper.getInstance().getResultLauncher())
                .getProgression(readerBookId, new Handler(Looper.getMainLooper(), msg -> {
                    result.set(msg.obj);
                    return true;
                }));
        waitFor(() -> !"none".equals(result.get()));
        // A null progression comes back as null; any non-Double object would fail the cast.
        return (Double) result.get();
    }

    @Test
    public void readsAnEpubFromTheDetailScreenAndKeepsThePosition() throws Exception {
        MainActivity main = DownloadBookTest.start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        BookDetailActivity detail = openDetail(bookJson("b1", "epub", "epub", server.url("/b1.epub"), 7001, "[]"));

        // Tapping read starts the reader through the main activity, so its intent is taken from
        // main's shadow.
        detail.findViewById(R.id.layoutDocSach).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent readerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());

        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
        // In the reader's root, child 0 is the title and child 1 the page text. Clicking child 3
        // turns the page and clicking child 4 opens the quote dialog, as the assertions show.
        ViewGroup root = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Tiny", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("First page text", ((TextView) root.getChildAt(1)).getText().toString());
        root.getChildAt(3).performClick();
        assertEquals("Second page text", ((TextView) root.getChildAt(1)).getText().toString());
        // a quote of the shown text opens the quote dialog for the book
        root.getChildAt(4).performClick();
        TestApp.idle();
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("quoteDialog"));
        reader.finish();

        // After the second of two pages was shown, the progression saved for numId 7001 reads 0.5.
        assertEquals(0.5, progression(main, 7001), 1e-9);
        // The state key is "BOOK_FILE_HASH_CODE_" plus the book id, and it holds the numId as
        // text.
        assertEquals("7001", new StateRepository(main).getValueById("BOOK_FILE_HASH_CODE_b1"));
    }

    @Test
    public void anUnpaidReadAsksForARewardAdAndContinueOpensTheBook() throws Exception {
        // Fullscreen ads are set to the reward type with randomPercentage 100.
        MainActivity main = DownloadBookTest.start("{\"SETTING_FULLSCREEN_ADS\":{\"adsType\":[\"reward\"],\"randomPercentage\":[100.0]},"
                + "\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        BookDetailActivity detail = openDetail(bookJson("b1", "epub", "epub", server.url("/b1.epub"), 7301, "[]"));

        detail.findViewById(R.id.layoutDocSach).performClick();
        // The lambda returns null until the dialog exists and has a view, and waitFor yields that
        // view.
        View sheet = waitFor(() -> {
            Fragment dialog = detail.getSupportFragmentManager().findFragmentByTag("rewardAdsDialog");
            return dialog == null ? null : dialog.getView();
        });
        TextView continueText = (TextView) ((ViewGroup) sheet.findViewById(R.id.layoutContinue)).getChildAt(0);
        assertEquals(main.getString(R.string.title_reward_ads_continue), continueText.getText().toString());
        // No reader may start before continue is pressed.
        assertEquals(null, shadowOf(main).peekNextStartedActivity());

        sheet.findViewById(R.id.layoutContinue).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Records the events a test looks for. */
    public static class Events {
        /**
         * Copy-on-write, so events appended on delivery can be read from the test thread.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(OnShowInterstitialAdsEvent event) {
            seen.add(event);
        }

        @Subscribe
        public void on(OnOpenBookFailedEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void aChapterOpensAtItsPlaceAfterAnInterstitialThatFillsNoAd() throws Exception {
        // Chapters a2c1 to a2c3 each carry startTime 42; the only file served for the book is
        // "/a2.json", which has a readingOrder alone.
        StringBuilder chapters = new StringBuilder("[");
        StringBuilder order = new StringBuilder("[");
        for (int i = 1; i <= 3; i++) {
            String href = server.url("/a2-" + i + ".mp3");
            chapters.append(i > 1 ? "," : "").append("{\"id\":\"a2c").append(i).append("\",\"bookId\":\"a2\",\"name\":\"Part ").append(i)
                    .append("\",\"href\":\"").append(href).append("\",\"weight\":").append(i - 1).append(",\"startTime\":42}");
            order.append(i > 1 ? "," : "").append("{\"href\":\"").append(href).append("\",\"type\":\"audio/mpeg\",\"title\":\"Part ").append(i).append("\"}");
        }
        server.files.put("/a2.json", ("{\"readingOrder\":" + order + "]}").getBytes());
        MainActivity main = DownloadBookTest.start("{\"SETTING_FULLSCREEN_ADS\":{\"adsType\":[\"interstitial\"],\"randomPercentage\":[100.0]},"
                + "\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        Events events = new Events();
        // Registered before the detail screen opens, so the interstitial event is caught.
        EventBus.getDefault().register(events);
        BookDetailActivity detail = openDetail(bookJson("a2", "audio", "json", server.url("/a2.json"), 7101, chapters + "]"));

        RecyclerView toc = DownloadBookTest.find(detail.getSupportFragmentManager(), TocFragment.class).getView().findViewById(R.id.recyclerView);
        // Row 1 is Part 2, chapter a2c2.
        DownloadBookTest.row(toc, 1).findViewById(R.id.layoutNameAudio).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Unregistered once the reader starts, so this subscriber does not outlive the test.
        EventBus.getDefault().unregister(events);
        assertTrue(events.seen.get(0) instanceof OnShowInterstitialAdsEvent);

        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Part 2", ((TextView) root.getChildAt(1)).getText().toString());
        // The reader's stored progression for numId 7101 is JSON whose href is the chapter's mp3
        // and whose first fragment is startTime as "t=42".
        JSONObject saved = new JSONObject(new BookRepository(AppDatabase.getDatabase(main).booksDao()).getProgression(7101));
        assertEquals(server.url("/a2-2.mp3"), saved.getString("href"));
        assertEquals("t=42", saved.getJSONObject("locations").getJSONArray("fragments").getString(0));
    }

    @Test
    public void aBookWhoseFileCannotBeFetchedEndsInTheOpenFailure() throws Exception {
        MainActivity main = DownloadBookTest.start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        Events events = new Events();
        EventBus.getDefault().register(events);
        // "/missing.epub" has no file, so the server answers 404.
        BookDetailActivity detail = openDetail(bookJson("b404", "epub", "epub", server.url("/missing.epub"), 7201, "[]"));

        detail.findViewById(R.id.layoutDocSach).performClick();
        waitFor(() -> !events.seen.isEmpty());
        assertEquals("b404", ((OnOpenBookFailedEvent) events.seen.get(0)).getBookId());
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        // The error dialog's message is the title_open_book_error string.
        assertEquals(main.getString(R.string.title_open_book_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a fetched file that the reader cannot open is dropped from the cache, so the next open fetches it again
        server.files.put("/bad.epub", "not an epub".getBytes());
        // The cache path the app uses for this URL, computed with the same FileCacheUtils call
        // before the open.
        File cached = new File(FileCacheUtils.calcDownloadFileName(main, server.url("/bad.epub"), null, "", "epub", 1));
        // Cleared so the wait below needs a new failure event.
        events.seen.clear();
        openDetail(bookJson("bad", "epub", "epub", server.url("/bad.epub"), 7202, "[]")).findViewById(R.id.layoutDocSach).performClick();
        waitFor(() -> !events.seen.isEmpty());
        EventBus.getDefault().unregister(events);
        assertTrue(server.requests.contains("/bad.epub"));
        // Once the reader fails to open the fetched file, the file must leave the cache.
        waitFor(() -> !cached.exists());
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }
}
