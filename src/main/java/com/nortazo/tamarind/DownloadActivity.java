/*
 * Downloads one book into local cache storage while showing a circular progress bar, a status
 * notice and the running byte total, then saves a downloaded-book record. onCreate rebuilds the
 * book from the intent or from saved state, and init wires the views, starts a 100 ms timer that
 * refreshes the complete button, and triggers startDownload. Audio books download each chapter on
 * a background thread, and a polling timer then rewrites the downloaded manifest so its links
 * point at the local audio server. Other books download a cover and one file after a two-second
 * delay, then check a SHA-256 hash. EventBus handlers apply size and percent updates, show the
 * error dialog, or reset shared state and call startDownload again until the retry limit is
 * passed.
 */
package com.nortazo.tamarind;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.nortazo.tamarind.fileserver.AudioWebServer;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.File;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.model.event.OnDeleteFilesEvent;
import com.nortazo.tamarind.model.event.OnDownloadErrorEvent;
import com.nortazo.tamarind.model.event.OnDownloadRetryEvent;
import com.nortazo.tamarind.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateDownloadPercentEvent;
import com.nortazo.tamarind.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.tamarind.model.webpub.Link;
import com.nortazo.tamarind.model.webpub.ReadingOrder;
import com.nortazo.tamarind.model.webpub.Toc;
import com.nortazo.tamarind.model.webpub.WebPubAudio;
import com.nortazo.tamarind.receiver.network.NetworkChangeReceiver;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.SubscriptionPlanService;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppDialog;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.BannerAdsInstance;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.FilenameUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UrlUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Background threads and timers hand UI work back through runOnUiThread, and EventBus subscribers
 * run on the main thread.
 */
public class DownloadActivity extends NoInternetBarActivity {
    private Activity activity;
    private Book book;
    private LinearLayout layoutClose;
    private FloatingActionButton btnClose;
    private TextView txtTitle;

    private CircularProgressIndicator circularProgress;
    private LinearLayout layoutComplete;
    /**
     * Percent shown on the circular bar, kept between 0 and 100 by updateAndAddCurrentProgress;
     * the event handlers ignore further updates once it reaches 100.
     */
    private AtomicInteger currentProgress = new AtomicInteger(0);
    /**
     * Set by the audio finish timer so that only one metadata thread starts per attempt; a retry
     * replaces it with a fresh false value.
     */
    private AtomicBoolean finishTaskLock = new AtomicBoolean(false);
    /**
     * Counts retry events across attempts and is never reset, so the limit applies to the whole
     * screen session.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Static, so every instance shares one reference and a newer download replaces the thread that
     * onStop interrupts.
     */
    private static Thread downloadThread;
    private static Thread finishThread;
    private TextView txtNotice;
    /**
     * Last text sent to the notice view, used to skip repeated identical updates.
     */
    private String lastNotice = "";
    private TextView txtTotalSize;
    /**
     * Bytes counted so far, raised by size events and overwritten with the real file sizes after
     * each finished file.
     */
    private AtomicLong totalSize = new AtomicLong(0);
    private long lastTotalSize = 0;
    /**
     * Local file names a download is expected to write; names still listed when the screen stops
     * are posted for deletion.
     */
    private List<String> pendingDownloadFiles = new ArrayList<>();
    // Every timer this screen starts; onDestroy cancels them.
    private List<Timer> timers = new ArrayList<>();
    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide(); // Hide the action bar.
        setContentView(R.layout.activity_download);
        this.activity = this;

        // The serialized book under "book" wins; with only "bookId" the book is taken from the
        // last navigated book in the state store, and the id value itself is not read.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("book")) {
            this.book = JsonUtils.jsonToObject((!extras.containsKey("book")) ? null : (String)extras.get("book"), new TypeToken<Book>() {});
        } else if (extras.containsKey("bookId")) {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String state = stateRepository.getValueById("LAST_BOOK_NAVIGATE");
            this.book = JsonUtils.jsonToObject(state, new TypeToken<Book>() {});
        }

        // Expects one of the two keys to have set this.book, since init reads its name right away.
        init(this.activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        // Init ads.
        loadAds(activity);

        this.layoutClose = activity.findViewById(R.id.layoutClose);
        this.btnClose = activity.findViewById(R.id.btnClose);

        // Title.
        this.txtTitle = activity.findViewById(R.id.txtTitle);
        // Strings are resolved by resource name through the main activity instance, so that
        // instance has to exist when this screen opens.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String prefix = langUtils.getStringResourceByName("title_download_prefix");
        String title = this.book.getName();
        this.txtTitle.setText(prefix + ": " + title);

        this.layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // Show ads.
                showAds();
                finish();
            }
        });

        this.txtNotice = activity.findViewById(R.id.txtNotice);
        this.txtTotalSize = activity.findViewById(R.id.txtTotalSize);
        this.layoutComplete = activity.findViewById(R.id.layoutComplete);
        // Complete button listener.
        this.layoutComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                // Show ads.
                showAds();
                activity.finish();
            }
        });

        initProgress(activity);

        // Update complete status tasks.
        Timer timer = new Timer();
        timers.add(timer);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateCompleteStatus();
            }
        }, 100L, 100L);

        // Init book cover background.
        setBookCoverAlpha(0.15F);
        doOnChangeHomeCover();
        initNote();
    }

    private void initNote() {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String textTop = langUtils.getStringResourceByName("title_download_introduction_top");
        // Both introduction texts are HTML string resources rendered in compact mode.
        TextView txtTextTop = activity.findViewById(R.id.txtIntroductionTop);
        txtTextTop.setText(Html.fromHtml(textTop, Html.FROM_HTML_MODE_COMPACT));

        String textBottom = langUtils.getStringResourceByName("title_download_introduction_bottom");
        TextView txtTextBottom = activity.findViewById(R.id.txtIntroductionBottom);
        txtTextBottom.setText(Html.fromHtml(textBottom, Html.FROM_HTML_MODE_COMPACT));
    }

    private void showAds() {
        try {
            OnShowInterstitialAdsEvent intAdsEvent = new OnShowInterstitialAdsEvent();
            // The event tells the ads handler which book this is and that no book should be opened
            // after the ad.
            intAdsEvent.getExtras().put("BOOK_ID", this.book.getId());
            intAdsEvent.getExtras().put("NONE_OPEN_BOOK", Boolean.TRUE.toString());
            EventBusUtils.post(intAdsEvent);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void initProgress(Activity activity) {
        this.circularProgress = activity.findViewById(R.id.circular_progress);
        // Progress is measured in percent, matching the 0 to 100 range kept in currentProgress.
        this.circularProgress.setMaxProgress(100.0);
        this.circularProgress.setCurrentProgress(0.0);

        // Start download task.
        startDownload();
    }

    private void startDownload() {
        try {
            // With no connection only a toast is shown; nothing is started and progress stays at
            // 0.
            if (NetworkChangeReceiver.isNoInternet()) {
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppToast.showDialog(activity, "title_error_no_internet", CuteToast.ERROR);
                    }
                });
            } else {
                File file = this.book.getBookFile();
                File cover = this.book.getCover();

                // Default cover when the book has none.
                if (cover == null) {
                    cover = new File();
                    // A book without a cover gets a cover entry whose id is the book id with an
                    // "IMAGE_" prefix and whose time is the book's time, so the cover steps below
                    // always have an object to work on.
                    cover.setId("IMAGE_" + this.book.getId());
                    cover.setTime(this.book.getTime());

                    this.book.setCover(cover);
                }

                // Final copies let the timer tasks and threads below capture the book file and the
                // cover.
                final File file1 = file;
                final File cover1 = cover;

                if (BookType.audio == this.book.getBookType()) {
                    // One unit more than the chapter count is reserved for the final metadata
                    // step. With 3 chapters that gives 4 units of 100 / 4 = 25%. With 6 chapters
                    // it gives 7 units of 14%, so the chapters and the filler stay below 100 and
                    // the metadata step adds what is left.
                    int chapters = this.book.getChapters().size() + 1;
                    final int unitPercent = 100 / chapters;
                    // Starts at the chapter count plus one; each chapter that finishes lowers it
                    // by one, so a value of 1 means every chapter is done, and the metadata step
                    // lowers it to 0. A chapter that throws never lowers it, so the finish step
                    // never starts and the error dialog is shown instead.
                    final AtomicInteger countDown = new AtomicInteger(chapters);

                    // Delay task it make loading progress feel better.
                    Timer timer = new Timer();
                    timers.add(timer);
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // Increase progress by one percent while waiting.
                                if (currentProgress.get() < (unitPercent / 2)) {
                                    // Each tick posts an event that the percent handler turns into
                                    // a one-percent step on the main thread.
                                    EventBusUtils.post(new OnUpdateDownloadPercentEvent(null, 100, 1));
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 300L, 100L);

                    // Maps each chapter's original href to its local audio server URL; the finish
                    // thread uses it to rewrite the manifest.
                    final Map<String, String> chapterCacheUrls = new HashMap<>();

                    downloadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long _totalSize = 0;

                            // Download data from website.
                            for (Chapter chapter : book.getChapters()) {
                                try {
                                    String url = chapter.getHref();
                                    // The MD5 of the URL and the extension appear only in the
                                    // notice text.
                                    String hash = DataUtils.MD5Hash(url);
                                    String ext = FilenameUtils.getExtension(url);

                                    File chapterFile = chapter.getChapterFile();
                                    // Chapters without a file entry get one here so the local path
                                    // and size can be stored on it.
                                    if (chapterFile == null) {
                                        chapterFile = new File();
                                        chapter.setChapterFile(chapterFile);
                                    }

                                    long time = chapter.getTime() != null ? chapter.getTime() : 0;

                                    // Notices stop once progress has reached 100 percent.
                                    if (currentProgress.get() < 100) {
                                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                        updateNotice(langUtils.getStringResourceByName("title_downloading") + ": " + chapter.getName() + " -> " + hash + "." + ext);
                                    }

                                    String _url = UrlUtils.stripQueryStringAndHashFromPath(url);
                                    // The expected cache name is recorded before downloading, so
                                    // that if the download throws or the screen stops, the entry
                                    // stays listed and onStop can have the partial file deleted.
                                    String pendingDownloadFile = FileCacheUtils.calcDownloadFileName(getApplicationContext(), _url, chapter.getId(), "local_", ext, time);
                                    pendingDownloadFiles.add(pendingDownloadFile);
                                    String filename = FileCacheUtils.downloadBook(getApplicationContext(), _url, chapter.getId(), "local_", ext, null, time);
                                    // Only removes the entry when the returned name equals the one
                                    // calculated before.
                                    pendingDownloadFiles.remove(filename);

                                    chapterFile.setLocalFile(filename);

                                    // java.io.File.length gives 0 for a missing file, so a missing
                                    // download adds nothing to the total.
                                    long fileSize = new java.io.File(filename).length();
                                    chapterFile.setLocalSize(fileSize);
                                    _totalSize += fileSize;
                                    // The running sum of finished chapter files replaces any bytes
                                    // added by size events during the download.
                                    if (_totalSize != totalSize.get()) {
                                        totalSize.set(_totalSize);
                                    }

                                    // Builds a URL on the local audio server with the base64 of
                                    // the file path as the f parameter, so playback reads the
                                    // cached file through that server.
                                    String cacheUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(filename));
                                    // Rewriting the href on the book means the book JSON saved
                                    // later points at the local copies.
                                    chapter.setHref(cacheUrl);
                                    chapterCacheUrls.put(url, cacheUrl);
                                    // Adds one chapter unit; the clamp in
                                    // updateAndAddCurrentProgress keeps the sum from passing 100.
                                    updateAndAddCurrentProgress(unitPercent);
                                    updateCompleteStatus();

                                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                    updateNotice(langUtils.getStringResourceByName("title_downloaded") + ": " + chapter.getName() + " -> " + hash + "." + ext);
                                    updateTotalSize(totalSize.get());
                                    // Count down for detecting download completed.
                                    countDown.decrementAndGet();
                                } catch (Exception e) {
                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                    EventBusUtils.post(new OnDownloadErrorEvent(e.getLocalizedMessage()));
                                }
                            }
                        }
                    });
                    downloadThread.start();

                    // Finish task once all chapters are downloaded.
                    timer = new Timer();
                    timers.add(timer);
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // Only init last task when all chapter download is completed.
                                if (countDown.get() == 1 && !finishTaskLock.get()) {
                                    finishTaskLock.set(Boolean.TRUE);

                                    String url = file1.getUrl();
                                    String ext = file1.getExt();

                                    String cover = cover1.getUrl();
                                    String coverExt = cover1.getExt();

                                    DownloadedBookRepository downloadedBookRepo = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                    // When a downloaded record already exists for this book, no
                                    // finish thread is started, so the manifest is not rewritten
                                    // and this step adds no progress.
                                    boolean exists = downloadedBookRepo.isExists(book.getId());

                                    if (!exists) {
                                        finishThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                                    updateNotice(langUtils.getStringResourceByName("title_download_create_meta_data"));

                                                    // The cover's local file is set to the server URL,
                                                    // while the book file below stores the plain file
                                                    // path.
                                                    String filename = FileCacheUtils.downloadBook(getApplicationContext(), cover, cover1.getId(), "local_", coverExt, null, cover1.getTime());
                                                    String _coverUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(filename));
                                                    cover1.setLocalFile(_coverUrl);

                                                    // Put the file under cache.
                                                    filename = FileCacheUtils.downloadBook(getApplicationContext(), url, file1.getId(), "local_", ext, null, file1.getTime());
                                                    String cacheUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(filename));
                                                    file1.setLocalFile(filename);

                                                    // Rewrite links to local paths.
                                                    String json = FileCacheUtils.readFileToString(filename);
                                                    WebPubAudio webPubAudio = JsonUtils.jsonToObject(json, new TypeToken<WebPubAudio>() {});
                                                    // The self link is pointed at the cached manifest
                                                    // and the cover link at the cached cover, both
                                                    // through the local server.
                                                    for (Link link: webPubAudio.getLinks()) {
                                                        if ("self".equals(link.getRel())) {
                                                            link.setHref(cacheUrl);
                                                        }
                                                        if ("cover".equals(link.getRel())) {
                                                            link.setHref(_coverUrl);
                                                        }
                                                    }
                                                    // A reading-order or table-of-contents href with no
                                                    // entry in chapterCacheUrls gets null from HashMap.get and
                                                    // is written back as null.
                                                    for (ReadingOrder readingOrder: webPubAudio.getReadingOrder()) {
                                                        String value = chapterCacheUrls.get(readingOrder.getHref());
                                                        readingOrder.setHref(value);
                                                    }
                                                    for (Toc toc: webPubAudio.getToc()) {
                                                        String value = chapterCacheUrls.get(toc.getHref());
                                                        toc.setHref(value);
                                                    }
                                                    json= JsonUtils.objectToJson(webPubAudio);
                                                    // The rewritten manifest overwrites the cached file
                                                    // in place.
                                                    FileCacheUtils.writeStringToFile(filename, json);

                                                    // Save to realm.
                                                    DownloadedBookRepository downloadedBookRepo = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                                    // The record holds the book JSON with its offline
                                                    // flag and local chapter hrefs, the byte total and
                                                    // the DOWNLOADED status.
                                                    RealmDownloadedBook realmDownloadedBook = new RealmDownloadedBook();
                                                    realmDownloadedBook.setId(book.getId());
                                                    // Mark book as offline.
                                                    book.setOffline(Boolean.TRUE);
                                                    realmDownloadedBook.setBookData(JsonUtils.objectToJson(book));
                                                    realmDownloadedBook.setTotalSize(totalSize.get());
                                                    realmDownloadedBook.setStatus("DOWNLOADED");
                                                    downloadedBookRepo.save(realmDownloadedBook);

                                                    // Complete task and reach 100%.
                                                    updateAndAddCurrentProgress(100);
                                                    updateCompleteStatus();
                                                    // Lowers the countdown to 0, so later timer ticks no
                                                    // longer match the finish condition.
                                                    countDown.decrementAndGet();

                                                    langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                                    updateNotice(langUtils.getStringResourceByName("title_download_created_meta_data"));
                                                    updateTotalSize(totalSize.get());
                                                } catch (Exception e) {
                                                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                                    EventBusUtils.post(new OnDownloadErrorEvent(e.getLocalizedMessage()));
                                                }
                                            }
                                        });
                                        finishThread.start();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 0, 5000L);
                } else {
                    String url = file.getUrl();
                    // Expected SHA-256 of the book file, checked after the download; a blank value
                    // skips the check.
                    final String _sha256Hash = file.getHash();
                    // The MD5 of the URL is only shown in the notice text.
                    String _hash = DataUtils.MD5Hash(url);
                    String _ext = file.getExt();

                    String _coverUrl = "";
                    // Poem books use the configured default image as cover URL, while the cover's
                    // id, time and extension still come from the book's cover entry.
                    if (BookType.poem == this.book.getBookType()) {
                        // Get default thumbnail image.
                        _coverUrl = ConfigCacheService.getSettingPoemImageUrl();
                    } else {
                        if (cover1 != null) {
                            _coverUrl = cover1.getUrl();
                        }
                    }
                    String _coverExt = cover1.getExt();

                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    updateNotice(langUtils.getStringResourceByName("title_downloading") + ": " + file.getName() + " -> " + _hash + "." + _ext);

                    final String coverHref = _coverUrl;

                    // Delay task it make loading progress feel better.
                    Timer timer = new Timer();
                    timers.add(timer);
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // Increase progress by one percent while waiting.
                                if (currentProgress.get() < 50) {
                                    EventBusUtils.post(new OnUpdateDownloadPercentEvent(null, 100, 1));
                                }
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }, 300L, 100L);

                    // Delay two seconds.
                    Timer downloadTimer = new Timer();
                    timers.add(downloadTimer);
                    downloadTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            downloadThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String pendingDownloadFile = FileCacheUtils.calcDownloadFileName(getApplicationContext(), coverHref, cover1.getId(), "local_", _coverExt, cover1.getTime());
                                        pendingDownloadFiles.add(pendingDownloadFile);
                                        // A blank file name means the download failed; a retry
                                        // event is posted and this attempt stops, and the retry
                                        // handler runs startDownload from the beginning.
                                        String filename = FileCacheUtils.downloadBookWithRetry(1, getApplicationContext(), coverHref, cover1.getId(), "local_", _coverExt, null, cover1.getTime());
                                        if (StringUtils.isBlank(filename)) {
                                            EventBusUtils.post(new OnDownloadRetryEvent());
                                            return;
                                        }
                                        // Only the cover is listed as pending; the book file
                                        // download below is not.
                                        pendingDownloadFiles.remove(filename);

                                        java.io.File file = new java.io.File(filename);
                                        long coverSize = file.length();
                                        String _coverUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(filename));
                                        cover1.setLocalFile(_coverUrl);

                                        boolean enableBookVerifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                                        // The expected hash is passed to the downloader only when
                                        // the config setting is on; the SHA-256 check below runs
                                        // either way when a hash is known.
                                        filename = FileCacheUtils.downloadBookWithRetry(1, getApplicationContext(), url, file1.getId(), "local_", _ext, enableBookVerifyHash ? file1.getHash() : null, file1.getTime());
                                        if (StringUtils.isBlank(filename)) {
                                            EventBusUtils.post(new OnDownloadRetryEvent());
                                            return;
                                        }
                                        file1.setLocalFile(filename);

                                        file = new java.io.File(filename);
                                        long fileSize = file.length();
                                        // The total becomes cover bytes plus file bytes, replacing
                                        // any amount added by size events.
                                        totalSize.set(coverSize + fileSize);

                                        // Calculate SHA-256 hash.
                                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                        updateNotice(langUtils.getStringResourceByName("title_download_hint_check_sum"));
                                        String hash = FilenameUtils.calcSha256Hash(filename);
                                        // Verify SHA-256 hash.
                                        if (StringUtils.isNotBlank(_sha256Hash) && !_sha256Hash.equalsIgnoreCase(hash)) {
                                            EventBusUtils.post(new OnDownloadRetryEvent());
                                        } else {
                                            // Save to realm.
                                            DownloadedBookRepository downloadedBookRepo = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                            RealmDownloadedBook realmDownloadedBook = new RealmDownloadedBook();
                                            // The record holds the book JSON with its offline
                                            // flag, the byte total and the DOWNLOADED status.
                                            realmDownloadedBook.setId(book.getId());
                                            // Mark book as offline.
                                            book.setOffline(Boolean.TRUE);
                                            realmDownloadedBook.setBookData(JsonUtils.objectToJson(book));
                                            realmDownloadedBook.setTotalSize(totalSize.get());
                                            realmDownloadedBook.setStatus("DOWNLOADED");
                                            downloadedBookRepo.save(realmDownloadedBook);

                                            // Complete task and reach 100%.
                                            updateAndAddCurrentProgress(100);
                                            updateCompleteStatus();

                                            // Show completed message.
                                            EventBusUtils.post(new OnShowToastEvent("title_downloaded_hint_book_detail", CuteToast.HAPPY));

                                            langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                            updateNotice(langUtils.getStringResourceByName("title_downloaded") + ": " + file1.getName() + " -> " + _hash + "." + _ext);
                                            updateTotalSize(totalSize.get());
                                        }
                                    } catch (Exception e) {
                                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                                        EventBusUtils.post(new OnDownloadErrorEvent(e.getLocalizedMessage()));
                                    }
                                }
                            });
                            downloadThread.start();
                        }
                    }, 2000);
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Called from background threads as well as the main thread; the text must not be null, since
     * equals is called on it.
     */
    private void updateNotice(String content) {
        // Skipping an unchanged text avoids posting a UI update for each repeated call.
        if (content.equals(this.lastNotice)) {
            return;
        }
        this.lastNotice = content;
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                txtNotice.setText(content);
            }
        });
    }

    private void updateTotalSize(long totalSize) {
        // Same byte count as last shown means no UI update; otherwise the value is formatted by
        // DataUtils.getFileSize.
        if (totalSize == this.lastTotalSize) {
            return;
        }
        this.lastTotalSize = totalSize;
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                txtTotalSize.setText(DataUtils.getFileSize(totalSize));
            }
        });
    }

    private void updateAndAddCurrentProgress(int percent) {
        // The work runs later on the UI thread, so the clamp uses the progress value at that
        // moment rather than at the call.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Calculate remaining.
                int currentPercent = percent;
                // Example: with progress at 90 and percent 25, remaining is 10, so only 10 is
                // added and the bar shows 100.
                int remaining = 100 - currentProgress.get();
                if (currentPercent > remaining) {
                    currentPercent = remaining;
                }

                // Update current progress by 'percent' parameter.
                currentPercent = currentProgress.addAndGet(currentPercent);

                double nextPercent = currentPercent;
                // Guards the bar in case another update raised the value in between.
                if (currentPercent > 100) {
                    nextPercent = 100;
                }
                circularProgress.setCurrentProgress(nextPercent);
            }
        });
    }

    /**
     * Change complete button status.
     */
    private void updateCompleteStatus() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Below 100 the button is disabled, not clickable and gray; at 100 it turns on
                // with the orange background.
                if (currentProgress.get() < 100) {
                    layoutComplete.setEnabled(false);
                    layoutComplete.setClickable(false);
                    layoutComplete.setBackgroundResource(R.drawable.background_button_gray);
                } else {
                    layoutComplete.setEnabled(true);
                    layoutComplete.setClickable(true);
                    layoutComplete.setBackgroundResource(R.drawable.background_button_organe);
                }
            }
        });
    }

    private void loadAds(Activity activity) {
        // Skip ads when the copyright filter applies to this version.
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Users without a subscription get the bottom banner; registered users have the banner
        // area hidden.
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(
                    this.activity,
                    adViewContainer,
                    R.string.tamarind_book_related_bottom);
            bannerAdsInstance.setup();
        } else {
            LinearLayout adsView = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Interrupts whichever threads are stored in the static fields, which may belong to
            // another instance of this screen.
            if (downloadThread != null) {
                try {
                    downloadThread.interrupt();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }

            if (finishThread != null) {
                try {
                    finishThread.interrupt();
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }

            // Files still listed as pending did not finish, so a delete event is posted for them.
            if (!CollectionUtils.isEmpty(this.pendingDownloadFiles)) {
                // Delete pending files.
                EventBusUtils.post(new OnDeleteFilesEvent(this.pendingDownloadFiles));
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The timers post to this screen until they are cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every startDownload adds timers to the list, retries included, so all attempts' timers
        // are cancelled here.
        for (Timer timer : timers) {
            timer.cancel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadSizeEvent event) {
        try {
            // Size events arriving after completion are ignored, so the final total stays as set
            // from the real file sizes.
            if (this.currentProgress.get() >= 100) {
                return;
            }

            // Add size when receiving IO data.
            totalSize.addAndGet(event.getAddSize());
            updateTotalSize(totalSize.get());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadPercentEvent event) {
        try {
            // Finalize when complete downloading.
            if (this.currentProgress.get() >= 100) {
                return;
            }

            // Update circular progress.
            updateAndAddCurrentProgress(event.getPercent());

            // Update complete button change status.
            updateCompleteStatus();
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Show error dialog and close on dismiss.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadErrorEvent event) {
        try {
            // The screen closes when the dialog is dismissed; errors from finish are ignored.
            AppDialog.showDialog(activity, "title_download_error", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        activity.finish();
                    } catch (Exception e) {
                        // Bypass.
                    }
                }
            });
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Do again on error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDownloadRetryEvent event) {
        try {
            // Once the count passes Const.MAX_RETRY_DOWNLOAD, an error event with an empty message
            // is posted, which shows the error dialog instead of retrying.
            if (this.retryCount.incrementAndGet() > Const.MAX_RETRY_DOWNLOAD) {
                EventBusUtils.post(new OnDownloadErrorEvent(""));
            } else {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String retryMessage = langUtils.getStringResourceByName("title_download_retry");

                langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String retrySuffix = langUtils.getStringResourceByName("title_download_retry_suffix");
                // The suffix resource is a format string filled with the current retry number, and
                // the message ends with that number over the limit, for example 2 of the maximum.
                retrySuffix = String.format(retrySuffix, this.retryCount.get());

                retryMessage = String.format("%s %s/%s", retryMessage, retrySuffix, Const.MAX_RETRY_DOWNLOAD);

                EventBusUtils.post(OnShowToastEvent.fromMsg(retryMessage, CuteToast.WARN));

                // Init parameters.
                this.currentProgress = new AtomicInteger(0);
                this.finishTaskLock = new AtomicBoolean(false);
                this.lastNotice = "";
                this.totalSize = new AtomicLong(0);
                this.lastTotalSize = 0;
                // A new list means files listed as pending by the failed attempt are no longer
                // deleted in onStop.
                this.pendingDownloadFiles = new ArrayList<>();
                this.circularProgress.setCurrentProgress(0.0);

                // Do download again.
                startDownload();
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
