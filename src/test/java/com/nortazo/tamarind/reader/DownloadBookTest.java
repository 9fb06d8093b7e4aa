/*
 * Drives the app's book downloads under Robolectric against a BookServer. It covers downloading
 * from the detail screen, the download manager and favourites lists, offline opening and deletion,
 * and single audio chapters. It also covers the download queue, failures, truncated transfers, the
 * DownloadActivity screen and offline listing. Each test seeds Remote Config through start(), then
 * clicks views or posts OnNewDownloadingFileEvent, and polls repositories with waitFor until the
 * expected state appears. DownloadFileWorker's static queue state is reset before each test and
 * the app is stopped after it, because both outlive a single test. ReadBookTest also uses the
 * static helpers here.
 */
package com.nortazo.tamarind.reader;

import static com.nortazo.tamarind.reader.ReadBookTest.bookJson;
import static com.nortazo.tamarind.bookdetail.BookDetailTest.openDetail;
import static com.nortazo.tamarind.bookdetail.BookDetailTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.nortazo.tamarind.AppTestRunner;
import com.nortazo.tamarind.BookDetailActivity;
import com.nortazo.tamarind.DownloadActivity;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.TestApp;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.impl.FirebaseConfigServiceImpl;
import com.nortazo.tamarind.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.tamarind.ui.favourite.FavouriteParentFragment;
import com.nortazo.tamarind.ui.favourite.favouritedownloaded.FavouriteDownloadedFragment;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.nortazo.tamarind.model.event.OnNewDownloadingFileEvent;
import com.nortazo.tamarind.model.webpub.WebPubAudio;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.service.DownloadFileWorker;
import com.nortazo.tamarind.ui.activity.bookdetail.toc.TocFragment;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(AppTestRunner.class)
public class DownloadBookTest {

    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = new BookServer();
        // the download queue is process-wide: start each test with an empty one
        DownloadFileWorker.QUEUE.clear();
        DownloadFileWorker.EVENT_MAP.clear();
        DownloadFileWorker.QUEUE_LOCK.set(false);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        ReadBookTest.stopApp();
    }

    /** Starts the app with this Remote Config common_config, WorkManager running its work at once. */
    static MainActivity start(String commonConfig) throws Exception {
        // The seed is wrapped as {"remoteConfig":{"common_config":...}}, so callers pass only the
        // common_config object, such as {"SETTING_ENABLE_BOOK_VERIFY_HASH":false}.
        TestApp.seed("{\"remoteConfig\":{\"common_config\":" + commonConfig + "}}");
        MainActivity main = TestApp.start();
        // A SynchronousExecutor runs enqueued work on the thread that enqueues it, so download
        // workers finish without a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(main,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Remote Config is fetched and read once per process (static initialisers): as a new process would, fetch
        // and load this test's seed
        FirebaseConfigServiceImpl.firebaseRemoteConfig = null;
        // The wait compares references: it ends only once loadCommonConfig has assigned a
        // different object, meaning this test's seed has been read.
        Object before = ConfigCacheService.commonConfig;
        ConfigCacheService.loadCommonConfig();
        waitFor(() -> ConfigCacheService.commonConfig != before);
        return main;
    }

    static Book downloaded(String bookId) {
        // Returns null while no downloaded row exists, which lets waitFor poll it; otherwise the
        // row's stored JSON is parsed back into a Book.
        RealmDownloadedBook row = new DownloadedBookRepository(MyApplication.getAppContext()).getById(bookId).orElse(null);
        return row == null ? null : JsonUtils.jsonToObject(row.getBookData(), new TypeToken<Book>() {
        });
    }

    /** The row the list shows at this position, bound by its adapter (waits for the list's data). */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) throws Exception {
        // Position 2 waits until the adapter holds at least 3 items.
        waitFor(() -> list.getAdapter().getItemCount() > position);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The holder is created and bound here instead of being taken from the list's layout. The
        // returned view is therefore a detached copy whose click listeners are the ones the
        // adapter set while binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static Fragment find(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            // Depth first: a fragment is checked, then its children, before its next sibling. The
            // first match wins, and null means none anywhere in the tree.
            Fragment found = type.isInstance(fragment) ? fragment : find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Walks one EPUB through a download on the detail screen, the manager list, the favourites
     * list, offline opening, the share prompt and deletion.
     */
    @Test
    public void downloadsABookListsItOpensItOfflineAndDeletesIt() throws Exception {
        // With the epub type enabled for download and hash checking off, the detail screen offers
        // the download button used below.
        server.files.put("/d1.epub", BookServer.epub("Tiny", "Offline text"));
        MainActivity main = start("{\"SETTING_ENABLE_BOOK_DOWNLOADED\":[{\"type\":\"epub\",\"enable\":true}],\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        BookDetailActivity detail = openDetail(bookJson("d1", "epub", "epub", server.url("/d1.epub"), 8001, "[]"));

        // The closed gate holds the file, so the progress sheet can be found while the download is
        // still in flight.
        CountDownLatch gate = new CountDownLatch(1);
        server.gates.put("/d1.epub", gate);
        detail.findViewById(R.id.layoutBtnDownload).performClick();
        // the progress sheet opens while the file is on its way, and ends on "Downloaded"
        FragmentManager fragments = detail.getSupportFragmentManager();
        waitFor(() -> fragments.findFragmentByTag("downloadItemBottomDialog") != null
                && fragments.findFragmentByTag("downloadItemBottomDialog").isResumed());
        Fragment sheet = fragments.findFragmentByTag("downloadItemBottomDialog");
        // The status view is captured before the gate opens, so the later wait reads the same
        // sheet after the download finishes.
        TextView sheetStatus = sheet.getView().findViewById(R.id.txtStatus);
        gate.countDown();
        waitFor(() -> downloaded("d1") != null);
        String localFile = downloaded("d1").getBookFile().getLocalFile();
        assertTrue(new File(localFile).exists());
        waitFor(() -> "Downloaded".contentEquals(sheetStatus.getText()));
        sheet.getView().findViewById(R.id.layoutGoToManager).performClick();
        Intent managerIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), managerIntent.getComponent().getClassName());
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class, managerIntent).setup().get();
        View managerRow = row(manager.findViewById(R.id.recyclerView), 0);
        assertEquals("Tiny", ((TextView) managerRow.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Downloaded", ((TextView) managerRow.findViewById(R.id.txtStatus)).getText().toString());

        // Favourite -> Downloaded lists it
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favourite);
        TestApp.idle();
        View favourite = find(main.getSupportFragmentManager(), FavouriteParentFragment.class).getView();
        ((TabLayout) favourite.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestApp.idle();
        View bookRow = row(find(main.getSupportFragmentManager(), FavouriteDownloadedFragment.class).getView().findViewById(R.id.recyclerView), 0);
        assertEquals("Tiny", ((TextView) bookRow.findViewById(R.id.txtTitle)).getText().toString());

        // opening it reads the local copy: the server is not asked again
        int requests = server.requests.size();
        // The request count taken just above must not grow while the local copy is opened in the
        // reader.
        bookRow.findViewById(R.id.layoutInfo).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        BookDetailActivity offline = Robolectric.buildActivity(BookDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        offline.findViewById(R.id.layoutDocSach).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith("ReaderActivity"));
        assertEquals(requests, server.requests.size());

        // sharing the file needs the subscription: an unpaid user gets the prompt
        bookRow.findViewById(R.id.layoutDelete).performClick();
        // layoutDelete opens the row's popup menu; its listener is then called directly with the
        // export item.
        waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu shareMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(shareMenu).getOnMenuItemClickListener().onMenuItemClick(shareMenu.getMenu().findItem(R.id.btnExport));
        TestApp.idle();
        // The prompt is looked up on the offline detail screen, the activity built last.
        assertTrue(offline.getSupportFragmentManager().findFragmentByTag("requiredSubsPlanBottomDialog") != null);

        // delete: confirm in the row's menu; the files go
        bookRow.findViewById(R.id.layoutDelete).performClick();
        // getLatestPopupMenu keeps returning the share menu until a new one is shown, so the wait
        // is for a different instance.
        waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != shareMenu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnDelete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // After the dialog's positive button confirms, both the local file and the downloaded row
        // must be gone.
        assertFalse(new File(localFile).exists());
        assertEquals(null, downloaded("d1"));
    }

    /** Audio book a1: this many chapters of one mp3 each, the last (top weight) a VIP chapter; its WebPub manifest. */
    private String audioBook(int count) {
        // Chapter i gets id "chi", weight i-1 and an mp3 at "/a1-i.mp3" whose body is "mp3 bytes
        // of chapter i"; for example, count 3 gives ch1 to ch3 with weights 0, 1 and 2.
        StringBuilder chapters = new StringBuilder("[");
        StringBuilder order = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            String href = server.url("/a1-" + i + ".mp3");
            // Each chapter file is registered on the server as a side effect of building the JSON.
            server.files.put("/a1-" + i + ".mp3", ("mp3 bytes of chapter " + i).getBytes());
            chapters.append(i > 1 ? "," : "").append("{\"id\":\"ch").append(i).append("\",\"bookId\":\"a1\",\"name\":\"Part ").append(i)
                    .append("\",\"href\":\"").append(href).append("\",\"weight\":").append(i - 1)
                    .append(",\"chapterFile\":{\"id\":\"a1f").append(i).append("\",\"name\":\"a1-").append(i).append(".mp3\",\"url\":\"").append(href)
                    .append("\",\"ext\":\"mp3\",\"size\":20,\"time\":1}}");
            order.append(i > 1 ? "," : "").append("{\"href\":\"").append(href).append("\",\"type\":\"audio/mpeg\",\"title\":\"Part ").append(i).append("\"}");
        }
        // The same entries serve as both readingOrder and toc; each builder gets its closing
        // bracket where it is used.
        server.files.put("/a1.json", ("{\"links\":[{\"rel\":\"self\",\"href\":\"" + server.url("/a1.json") + "\"}],\"readingOrder\":" + order
                + "],\"toc\":" + order + "]}").getBytes());
        // bookJson receives the chapters array, closed here, and the manifest URL as the book
        // file.
        return bookJson("a1", "audio", "json", server.url("/a1.json"), 8101, chapters + "]");
    }

    /** The href that the downloaded book's local WebPub manifest plays for a chapter. */
    static String playedHref(Book book, String chapterId) {
        // Any failure yields "", so a waitFor predicate that calls this stays false. Failures
        // include no local file yet, unparsable JSON, or no entry for the chapter, where
        // findFirst().get() throws.
        try {
            WebPubAudio manifest = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(book.getBookFile().getLocalFile()), new TypeToken<WebPubAudio>() {
            });
            return manifest.getReadingOrder().stream().filter(it -> chapterId.equals(it.getChapterId())).findFirst().get().getHref();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks that a VIP chapter is gated for an unpaid user, that chapter 1 downloads and plays
     * from the local audio server, and that no connection leaves this machine.
     */
    @Test
    public void downloadsAChapterPlaysItThroughTheAudioServerAndGatesVipChapters() throws Exception {
        // every connection the app opens asks the default ProxySelector first: record them
        List<URI> connections = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Records the URI, then delegates to the saved default, so connections go out as
                // they would without the wrapper.
                connections.add(uri);
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally restores the saved selector, so later tests run with the default.
        try {
            start("{\"SETTING_ENABLE_BOOK_DOWNLOADED\":[{\"type\":\"audio\",\"enable\":true}],\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
            BookDetailActivity detail = openDetail(audioBook(3));
            RecyclerView toc = find(detail.getSupportFragmentManager(), TocFragment.class).getView().findViewById(R.id.recyclerView);
            // Cleared after the detail screen has loaded, so only connections made by the steps
            // below are checked.
            connections.clear();

            // VIP chapter, unpaid user: the subscription prompt, no download
            row(toc, 2).findViewById(R.id.layoutDownloadAudio).performClick();
            TestApp.idle();
            // Row 2 clicked above is ch3, the last and highest-weight chapter; it gives the prompt
            // and leaves no downloading record.
            assertTrue(detail.getSupportFragmentManager().findFragmentByTag("requiredSubsPlanBottomDialog") != null);
            assertEquals(null, new DownloadingFileRepository(detail).getCurrentByBookIdAndChapterId("a1", "ch3"));

            row(toc, 0).findViewById(R.id.layoutDownloadAudio).performClick();
            // playedHref yields "" until the local manifest exists, so this waits for both the
            // downloaded row and the local href.
            waitFor(() -> downloaded("a1") != null && playedHref(downloaded("a1"), "ch1").startsWith("http://localhost"));
            Book book = downloaded("a1");
            // Only the first chapter was downloaded, so only it is marked offline.
            assertTrue(book.getChapters().get(0).isOffline());
            assertFalse(book.getChapters().get(1).isOffline());

            // the local manifest plays the downloaded chapter from the audio server on this device
            String played = playedHref(book, "ch1");
            // The assertion message is the href itself, so a failure shows what was written.
            assertTrue(played, played.startsWith("http://localhost:10092?f="));
            // Fetching the local href must return chapter 1's served bytes.
            try (InputStream in = new URL(played).openStream()) {
                assertEquals("mp3 bytes of chapter 1", new String(in.readAllBytes()));
            }
            // hash check off: nothing went to archive.org or anywhere off this machine
            for (URI uri : connections) {
                // The openStream call above also passed through the recording selector; its host,
                // localhost, is allowed here.
                assertTrue(uri.toString(), "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
            }
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    /**
     * q1's file is never put on the server, so its request gets a 404.
     */
    @Test
    public void queuedDownloadsRunInOrderAFailedOneIsMarkedAndFinishedOnesClear() throws Exception {
        server.files.put("/q2.epub", BookServer.epub("Tiny", "Queued text"));
        start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        Book missing = JsonUtils.jsonToObject(bookJson("q1", "epub", "epub", server.url("/q1.epub"), 8201, "[]"), new TypeToken<Book>() {
        });
        Book present = JsonUtils.jsonToObject(bookJson("q2", "epub", "epub", server.url("/q2.epub"), 8202, "[]"), new TypeToken<Book>() {
        });
        DownloadingFileRepository records = new DownloadingFileRepository(MyApplication.getAppContext());
        EventBusUtils.post(new OnNewDownloadingFileEvent(missing, missing.getBookFile()));
        // Waiting for q1's record before posting q2 fixes the enqueue order that the request-index
        // check below relies on.
        waitFor(() -> records.getCurrentByBookId("q1") != null);
        EventBusUtils.post(new OnNewDownloadingFileEvent(present, present.getBookFile()));
        waitFor(() -> records.getCurrentByBookId("q2") != null && "downloaded".equals(records.getCurrentByBookId("q2").getStatus()));
        // q1 failed, yet q2 queued behind it still reached "downloaded".
        assertEquals("failed", records.getCurrentByBookId("q1").getStatus());
        assertTrue(server.requests.indexOf("/q1.epub") < server.requests.indexOf("/q2.epub"));

        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        RecyclerView list = manager.findViewById(R.id.recyclerView);
        // waitForCount returns the count once it reaches 2, so a third row would also fail this
        // equality.
        assertEquals(2, waitForCount(list, 2));
        // Clearing history, then confirming, must empty the list and show the no-data view.
        manager.findViewById(R.id.layoutClearHistory).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, manager.findViewById(R.id.txtNoData).getVisibility());
    }

    /** With hash verification off, a book whose file hash differs from the catalogue's is still downloaded. */
    @Test
    public void hashCheckOffDownloadsAFileWhoseHashDiffers() throws Exception {
        server.files.put("/h1.epub", BookServer.epub("Tiny", "Hashed text"));
        start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        // In bookJson, "size":100 occurs only inside book_file, so the replace adds a hash field
        // there and nowhere else.
        Book book = JsonUtils.jsonToObject(bookJson("h1", "epub", "epub", server.url("/h1.epub"), 8301, "[]")
                .replace("\"size\":100", "\"hash\":\"00\",\"size\":100"), new TypeToken<Book>() {
        });
        DownloadingFileRepository records = new DownloadingFileRepository(MyApplication.getAppContext());
        EventBusUtils.post(new OnNewDownloadingFileEvent(book, book.getBookFile()));
        // Waiting for any status other than pending or downloading lets a failed result reach the
        // assertion instead of timing out.
        waitFor(() -> records.getCurrentByBookId("h1") != null && !"pending".equals(records.getCurrentByBookId("h1").getStatus())
                && !"downloading".equals(records.getCurrentByBookId("h1").getStatus()));
        assertEquals("downloaded", records.getCurrentByBookId("h1").getStatus());
    }

    /** A download whose connection drops midway leaves no part of the file: the next one fetches the whole book. */
    @Test
    public void aDownloadCutMidwayIsFetchedWholeTheNextTime() throws Exception {
        byte[] epub = BookServer.epub("Tiny", "Whole text");
        server.files.put("/p1.epub", epub);
        // The first request for this path gets half the file and a dropped connection; that
        // request uses up the cut.
        server.cuts.add("/p1.epub");
        start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        Book book = JsonUtils.jsonToObject(bookJson("p1", "epub", "epub", server.url("/p1.epub"), 8401, "[]"), new TypeToken<Book>() {
        });
        DownloadingFileRepository records = new DownloadingFileRepository(MyApplication.getAppContext());
        EventBusUtils.post(new OnNewDownloadingFileEvent(book, book.getBookFile()));
        waitFor(() -> records.getCurrentByBookId("p1") != null && "failed".equals(records.getCurrentByBookId("p1").getStatus()));
        // The same event again; the server now sends the whole file.
        EventBusUtils.post(new OnNewDownloadingFileEvent(book, book.getBookFile()));
        waitFor(() -> downloaded("p1") != null);
        // The saved file must be as long as the full archive, so nothing from the first attempt
        // remains in it.
        assertEquals(epub.length, new File(downloaded("p1").getBookFile().getLocalFile()).length());
    }

    /** The download screen saves an audio book whose chapters carry no time of their own, as the catalogue's do. */
    @Test
    public void downloadScreenSavesAnAudioBookWhoseChaptersHaveNoTime() throws Exception {
        start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        // The book JSON goes in the "book" extra; audioBook's chapters have no time field, while
        // their chapterFile objects do.
        Robolectric.buildActivity(DownloadActivity.class,
                new Intent(MyApplication.getAppContext(), DownloadActivity.class).putExtra("book", audioBook(3))).setup();
        assertTrue(TestApp.await(() -> downloaded("a1") != null));
    }

    /** Closing the download screen stops the timers it started. */
    @Test
    public void closingTheDownloadScreenStopsItsTimers() throws Exception {
        start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        // Threads alive before the screen starts; only Timer- threads that are new since then
        // count below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(MyApplication.getAppContext(), DownloadActivity.class).putExtra("book", audioBook(3))).setup();
        assertTrue(TestApp.await(() -> downloaded("a1") != null));
        screen.pause().stop().destroy();
        // java.util.Timer names its threads "Timer-" plus a number by default, so this waits for
        // every timer thread started since the snapshot to end.
        assertTrue(TestApp.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread))));
    }

    /** The download screen enables its complete button for an audio book of a dozen chapters only once the book is saved. */
    @Test
    public void downloadScreenCompletesADozenChapterAudioBookOnlyOnceItIsSaved() throws Exception {
        start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        String book = audioBook(12);
        // One gate holds the first chapter's mp3; the other holds the manifest, which the metadata
        // step fetches last.
        CountDownLatch firstChapter = new CountDownLatch(1);
        CountDownLatch manifest = new CountDownLatch(1);
        server.gates.put("/a1-1.mp3", firstChapter);
        server.gates.put("/a1.json", manifest);
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(MyApplication.getAppContext(), DownloadActivity.class).putExtra("book", book)).setup().get();
        View complete = download.findViewById(R.id.layoutComplete);
        // the filler percent moves the progress while the first chapter is on its way
        Thread.sleep(1000);
        firstChapter.countDown();
        // every chapter is in and the metadata step waits for the manifest
        assertTrue(TestApp.await(() -> server.requests.contains("/a1.json")));
        // requests logs a path before its gate wait, so the manifest request is already visible
        // here while it is held.
        TestApp.idle();
        // With the manifest held, the book is not saved yet, so complete stays disabled.
        assertFalse(complete.isEnabled());
        manifest.countDown();
        waitFor(() -> downloaded("a1") != null);
        assertTrue(TestApp.await(complete::isEnabled));
    }

    /** Offline, the download manager still lists the download records kept on this device. */
    @Test
    public void downloadManagerListsTheLocalRecordsOffline() throws Exception {
        server.files.put("/o1.epub", BookServer.epub("Tiny", "Offline record"));
        start("{\"SETTING_ENABLE_BOOK_VERIFY_HASH\":false}");
        Book book = JsonUtils.jsonToObject(bookJson("o1", "epub", "epub", server.url("/o1.epub"), 8501, "[]"), new TypeToken<Book>() {
        });
        DownloadingFileRepository records = new DownloadingFileRepository(MyApplication.getAppContext());
        EventBusUtils.post(new OnNewDownloadingFileEvent(book, book.getBookFile()));
        waitFor(() -> records.getCurrentByBookId("o1") != null && "downloaded".equals(records.getCurrentByBookId("o1").getStatus()));
        // A null active network makes the device look offline to code that asks the
        // ConnectivityManager.
        shadowOf((ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        // The one record from the download above must still be listed.
        assertEquals(1, waitForCount(manager.findViewById(R.id.recyclerView), 1));
    }

    /**
     * Waits for at least count items, then returns the actual count, so callers can assert an
     * exact number.
     */
    static int waitForCount(RecyclerView list, int count) throws Exception {
        waitFor(() -> list.getAdapter().getItemCount() >= count);
        return list.getAdapter().getItemCount();
    }
}
