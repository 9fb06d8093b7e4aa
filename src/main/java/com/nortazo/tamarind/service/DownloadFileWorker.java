/*
 * Runs one book-file download as a WorkManager job. doWork reads a downloading-file id from the
 * input data and finds the request event for it in EVENT_MAP. downloadBookFile then starts a
 * background thread that fetches the file with retries and checks its hash, and it reports status
 * and size through updateStatus and updateDownloadSize, which write the repository on the main
 * looper and post UI events. After a good download, downloadBookInfo saves the book record with
 * its cover unless that record already exists, and then signals a main-looper handler. For audio
 * and comic books that handler runs mergeChapterInfo, which stores the chapter and recomputes the
 * total size; other books only post a ready event.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.fileserver.AudioWebServer;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.File;
import com.nortazo.tamarind.model.LocatorType;
import com.nortazo.tamarind.model.RealmDownloadedBook;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.DownloadingFile;
import com.nortazo.tamarind.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.tamarind.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.tamarind.model.event.OnDownloadingFileShowNotificationEvent;
import com.nortazo.tamarind.model.event.OnNewDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.tamarind.model.webpub.Link;
import com.nortazo.tamarind.model.webpub.ReadingOrder;
import com.nortazo.tamarind.model.webpub.Toc;
import com.nortazo.tamarind.model.webpub.WebPubAudio;
import com.nortazo.tamarind.repository.DownloadedBookRepository;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FileCacheUtils;
import com.nortazo.tamarind.utils.FilenameUtils;
import com.nortazo.tamarind.utils.IaUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.nortazo.tamarind.utils.UrlUtils;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Every worker instance shares the static maps below, keyed by downloading-file id (or by URL for
 * downloadFileUrlMap), so the code that enqueues a job must fill EVENT_MAP and DWNFL_MAP before
 * the job runs.
 */
public class DownloadFileWorker extends Worker {
    public static final String DOWNLOAD_WORKER_ID_ = "DOWNLOAD_WORKER_ID_";

    /**
     * Input-data key whose value is the downloading-file id that doWork looks up in EVENT_MAP.
     */
    public static final String EVENT_ID = "EVENT_ID";
    public static final String CHANNEL_ID = "download";
    public static final String CHANNEL_NAME = "Download";
    public static final Queue<String> QUEUE = new ConcurrentLinkedDeque<>();
    /**
     * Set true as soon as downloadBookFile begins, and back to false either in each download
     * thread's finally block or at once when the id has no DownloadingFile.
     */
    public static final AtomicBoolean QUEUE_LOCK = new AtomicBoolean(false);

    /**
     * Request events by downloading-file id; each entry is removed when its download ends or is
     * skipped, so running the same id again afterwards does nothing.
     */
    public static final Map<String, OnNewDownloadingFileEvent> EVENT_MAP = new ConcurrentHashMap<>();
    /**
     * DownloadingFile records by id; this class only reads them, and a missing entry makes
     * downloadBookFile return without downloading.
     */
    public static final Map<String, DownloadingFile> DWNFL_MAP = new ConcurrentHashMap<>();
    /**
     * The thread running each download, stored right after it starts so other code can find it by
     * downloading-file id; entries are not removed here.
     */
    public static final Map<String, Thread> DWNFL_THREAD_MAP = new ConcurrentHashMap<>();
    /**
     * Download URL to downloading-file id; only audio URLs have their query string and fragment
     * stripped before being used as the key.
     */
    public static final Map<String, String> downloadFileUrlMap = new ConcurrentHashMap<>();
    public static final Map<String, Long> downloadFileUpdateTimeMap = new ConcurrentHashMap<>();
    public static final Map<String, Integer> notificationIdCounterMap = new ConcurrentHashMap<>();
    public static final AtomicInteger notificationIdCounter = new AtomicInteger(10000);

    public static final int UPDATE_FILE_SIZE_MILLIS_INTERVAL = 100;//更新文件下载大小的变化

    /**
     * Kept for appendAudioIntro, which needs getFilesDir to locate the intro track.
     */
    private Context context;

    public DownloadFileWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Returns success in every case, including an unknown id or an exception, so WorkManager never
     * retries the job; the real download continues on a thread started by downloadBookFile, so
     * this returns before the file arrives.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            //不在主线程
            String downloadingFileId = getInputData().getString(EVENT_ID);
            // A null id makes ConcurrentHashMap.containsKey throw NullPointerException, which the
            // catch below logs; an unknown id simply skips the download.
            if (EVENT_MAP.containsKey(downloadingFileId)) {
                OnNewDownloadingFileEvent event = EVENT_MAP.get(downloadingFileId);
                downloadBookFile(event.getBook(), event.getChapter(), event.getFile(), event.getDownloadingFileId());
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return Result.success();
    }

    /**
     * The three branches differ only by book type. Audio strips the URL and checks an MD5 looked
     * up by book id and file name, while comic and other types check the file's SHA-256 against
     * bookFile's hash. Audio and comic also mark the chapter offline and merge it into the stored
     * book, whereas other types only post a ready event once the record is saved.
     */
    private void downloadBookFile(Book book, Chapter chapter, File bookFile, String downloadingFileId) {
        QUEUE_LOCK.set(true);
        if (!DWNFL_MAP.containsKey(downloadingFileId)) {
            QUEUE_LOCK.set(false);
            EVENT_MAP.remove(downloadingFileId);
            return;
        }

        // This one DownloadingFile object is captured by every delayed post and by the download
        // thread, so they all report under the same id.
        DownloadingFile downloadingFile = DWNFL_MAP.get(downloadingFileId);
        //刚开始就进入队列
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                //通知进入主线程
                EventBusUtils.post(new OnDownloadingFileReadyEvent(downloadingFile));
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }, 200);//200毫秒

        //大于N MB进度条才显示
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (downloadingFile.getFileSize() >= 10485760L) {
                    //大于N MB进度条才显示
                    EventBusUtils.post(new OnDownloadingFileShowNotificationEvent(downloadingFile.getId()));
                }
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }, 1000);//1秒进度条才显示

        // Assigned per branch and then copied into effectively final locals, because the anonymous
        // Runnable can only capture effectively final variables.
        String downloadUrl = "";
        String sha256Hash = "";
        String ext = "";
        if (BookType.audio == book.getBookType()) {
            downloadUrl = bookFile.getUrl();
            downloadUrl = UrlUtils.stripQueryStringAndHashFromPath(downloadUrl);
            sha256Hash = bookFile.getHash();
            ext = bookFile.getExt();
            // Registered before the thread starts, so the URL maps to this id while the download
            // runs.
            downloadFileUrlMap.put(downloadUrl, downloadingFile.getId());
            String finalDownloadUrl = downloadUrl;
            String finalExt = ext;
            Thread downloadBookThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // updateStatus posts to the main looper in call order, so downloading is
                        // written before any later failed or downloaded status.
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");
                        //有些没带sha256Hash,要通过md5验证
                        boolean verifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                        // The MD5 comes from the book id and file name, looked up at archive.org
                        // only when hash verification is enabled.
                        Optional<String> op = verifyHash ? IaUtils.getFileMd5(book.getId(), bookFile.getName()) : Optional.empty();
                        // The expected MD5 is passed only when verification is on and the lookup
                        // found one, otherwise null; for example, with verification off, op is
                        // empty and null is passed, so the download is not checked against a hash.
                        String localName = FileCacheUtils.downloadBookWithRetryMd5(Const.MAX_RETRY_DOWNLOAD, getApplicationContext(), finalDownloadUrl, bookFile.getId(), "local_", finalExt, verifyHash ? (op.isPresent() ? op.get() : null) : null, bookFile.getTime());
                        //返回null要更新数据库
                        if (StringUtils.isBlank(localName)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            //走finally
                            return;
                        }
                        bookFile.setLocalFile(localName);
                        // java.io.File.length returns 0 if the path does not exist, and the size
                        // stored for the chapter comes from this value.
                        long fLen = new java.io.File(localName).length();
                        String shaDig = FilenameUtils.calcMd5Hash(localName);
                        // This second check runs only when an MD5 was found, and it compares
                        // case-insensitively; with verification off, op is empty and any file is
                        // accepted.
                        if (op.isPresent() && !op.get().equalsIgnoreCase(shaDig)) {
                            //最后还是失败
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            //走finally
                            return;
                        }
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                        // Reports the larger of the actual and declared sizes: an actual 0 with a
                        // declared 5000 reports 5000, and an actual 5200 with a declared 5000
                        // reports 5200.
                        updateDownloadSize(downloadingFile.getId(), fLen < bookFile.getSize() ? bookFile.getSize() : fLen);//如果返回的下载文件大小为0,则把文件中的大小赋值

                        // The chapter gets its local path and size before downloadBookInfo, so
                        // that mergeChapterInfo stores these values in the saved book.
                        chapter.setOffline(true);
                        chapter.getChapterFile().setLocalFile(localName);
                        chapter.getChapterFile().setLocalSize(fLen);

                        // downloadBookInfo saves on its own thread and then sends a message to
                        // this main-looper handler, and handling it starts mergeChapterInfo on yet
                        // another thread.
                        downloadBookInfo(book, downloadingFile.getId(), fLen, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message msg) {
                                // 在这里处理消息
                                mergeChapterInfo(book, chapter);
                                return false;
                            }
                        }));

                        // The toast text is a string resource formatted with the file name, and it
                        // is built through MainActivity.mainActivityInstance one second later.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_toast"), downloadingFile.getFileName()), CuteToast.HAPPY));
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }, 1000);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                    } finally {
                        QUEUE_LOCK.set(false);
                        EVENT_MAP.remove(downloadingFileId);
                    }
                }
            });
            downloadBookThread.start();
            // Stored after start, keyed by the DownloadingFile's own id.
            DWNFL_THREAD_MAP.put(downloadingFile.getId(), downloadBookThread);
        } else if (BookType.comic == book.getBookType()) {
            downloadUrl = bookFile.getUrl();
            sha256Hash = bookFile.getHash();
            ext = bookFile.getExt();
            downloadFileUrlMap.put(downloadUrl, downloadingFile.getId());
            String finalDownloadUrl1 = downloadUrl;
            String finalSha256Hash1 = sha256Hash;
            String finalExt1 = ext;
            Thread downloadBookThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");
                        boolean verifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                        // The expected hash goes to the download helper only when verification is
                        // on; otherwise null is passed.
                        String localName = FileCacheUtils.downloadBookWithRetry(Const.MAX_RETRY_DOWNLOAD, getApplicationContext(), finalDownloadUrl1, bookFile.getId(), "local_", finalExt1, verifyHash ? finalSha256Hash1 : null, bookFile.getTime());
                        //返回null要更新数据库
                        if (StringUtils.isBlank(localName)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            //走finally
                            return;
                        }
                        bookFile.setLocalFile(localName);
                        long fLen = new java.io.File(localName).length();
                        String sha256 = FilenameUtils.calcSha256Hash(localName);
                        // The file is rejected only when verification is on, a hash exists and it
                        // differs ignoring case; a blank hash accepts the file.
                        if (verifyHash && StringUtils.isNotBlank(finalSha256Hash1) && !finalSha256Hash1.equalsIgnoreCase(sha256)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            //走finally
                            return;
                        }
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                        updateDownloadSize(downloadingFile.getId(), fLen < bookFile.getSize() ? bookFile.getSize() : fLen);//如果返回的下载文件大小为0,则把文件中的大小赋值

                        // As with audio, the chapter carries the local file and size so that
                        // mergeChapterInfo can store them.
                        chapter.setOffline(true);
                        chapter.getChapterFile().setLocalFile(localName);
                        chapter.getChapterFile().setLocalSize(fLen);

                        downloadBookInfo(book, downloadingFile.getId(), fLen, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message msg) {
                                // 在这里处理消息
                                mergeChapterInfo(book, chapter);
                                return false;
                            }
                        }));

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_toast"), downloadingFile.getFileName()), CuteToast.HAPPY));
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }, 1000);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                    } finally {
                        QUEUE_LOCK.set(false);
                        EVENT_MAP.remove(downloadingFileId);
                    }
                }
            });
            downloadBookThread.start();
            DWNFL_THREAD_MAP.put(downloadingFile.getId(), downloadBookThread);
        } else {
            downloadUrl = bookFile.getUrl();
            sha256Hash = bookFile.getHash();
            ext = bookFile.getExt();
            downloadFileUrlMap.put(downloadUrl, downloadingFile.getId());

            String finalDownloadUrl2 = downloadUrl;
            String finalSha256Hash2 = sha256Hash;
            String finalExt2 = ext;
            Thread downloadBookThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");
                        boolean verifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                        String localName = FileCacheUtils.downloadBookWithRetry(Const.MAX_RETRY_DOWNLOAD, getApplicationContext(), finalDownloadUrl2, bookFile.getId(), "local_", finalExt2, verifyHash ? finalSha256Hash2 : null, bookFile.getTime());
                        //返回null要更新数据库
                        if (StringUtils.isBlank(localName)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            //走finally
                            return;
                        }
                        bookFile.setLocalFile(localName);
                        long fLen = new java.io.File(localName).length();
                        String sha256 = FilenameUtils.calcSha256Hash(localName);
                        if (verifyHash && StringUtils.isNotBlank(finalSha256Hash2) && !finalSha256Hash2.equalsIgnoreCase(sha256)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            //走finally
                            return;
                        }
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                        updateDownloadSize(downloadingFile.getId(), fLen < bookFile.getSize() ? bookFile.getSize() : fLen);//如果返回的下载文件大小为0,则把文件中的大小赋值

                        // Once the record is saved, or if it already existed, the handler posts an
                        // OnDownloadedFileReadyEvent with the book id only, 50 ms later.
                        downloadBookInfo(book, downloadingFile.getId(), fLen, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message msg) {
                                // 在这里处理消息
                                Handler h = new Handler(Looper.getMainLooper());
                                h.postDelayed(() -> EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId())), 50);
                                return false;
                            }
                        }));

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_toast"), downloadingFile.getFileName()), CuteToast.HAPPY));
                            } catch (Exception e) {
                                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                            }
                        }, 1000);
                    } catch (Exception e) {
                        Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                        updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                    } finally {
                        QUEUE_LOCK.set(false);
                        EVENT_MAP.remove(downloadingFileId);
                    }
                }
            });
            downloadBookThread.start();
            DWNFL_THREAD_MAP.put(downloadingFile.getId(), downloadBookThread);
        }
    }


    /**
     * Saves the downloaded book as a RealmDownloadedBook, with its cover downloaded and, for
     * audio, its JSON manifest downloaded and annotated. The work runs on a new thread, and
     * callback gets an empty message once the record is saved or if one already exists. On a
     * failure the downloading file is marked failed and callback is not signalled.
     */
    private void downloadBookInfo(Book book, String downloadingFileId, long downloadBookSize, Handler callback) {
        DownloadedBookRepository bookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        //已经下载过了
        if (bookRepository.isExists(book.getId())) {
            callback.sendMessage(new Message());
            return;
        }
        File imageFile = book.getCover();
        // A book without a cover gets a placeholder File with id IMAGE_<bookId> and the book's
        // time, attached to the book so that the saved JSON and later size totals include it.
        if (imageFile == null) {
            //没有封面时,用IMAGE_[id]作为封面文件id
            imageFile = new File();
            imageFile.setId("IMAGE_" + book.getId());
            imageFile.setTime(book.getTime());
            book.setCover(imageFile);
        }

        //封面
        String image = "";
        // Poem books take their cover image from a configured URL instead of the cover file's URL.
        if (BookType.poem == book.getBookType()) {
            image = ConfigCacheService.getSettingPoemImageUrl();
        } else {
            image = imageFile != null ? imageFile.getUrl() : "";
        }

        final String coverHref = image;
        final File coverFile = imageFile;
        final String coverExt = imageFile.getExt();

        Thread downloadBookInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String localFileName = FileCacheUtils.calcDownloadFileName(getApplicationContext(), coverHref, coverFile.getId(), "local_", coverExt, coverFile.getTime());
                    // A single attempt with no hash; a blank result marks the whole downloading
                    // file failed, even though the book file itself was already saved.
                    localFileName = FileCacheUtils.downloadBookWithRetry(1, getApplicationContext(), coverHref, coverFile.getId(), "local_", coverExt, null, coverFile.getTime());//图片不会有sha256
                    if (StringUtils.isBlank(localFileName)) {
                        updateStatus(downloadingFileId, DownloadStatus.failed, "");
                        return;
                    }
                    long fLen = new java.io.File(localFileName).length();
                    coverFile.setLocalFile(localFileName);
                    coverFile.setLocalSize(fLen);

                    // Audio books also keep their manifest file locally, and
                    // updateAudioJsonMetaInfo then adds chapter ids to it.
                    if (BookType.audio == book.getBookType()) {
                        //音频的json文件也下载到本地
                        File bookFile = book.getBookFile();
                        String downloadUrl = bookFile.getUrl();
                        String ext = bookFile.getExt();
                        String localBookFileName = FileCacheUtils.downloadBookWithRetry(1, getApplicationContext(), downloadUrl, bookFile.getId(), "local_", ext, null, bookFile.getTime());//json文件不需要sha256
                        bookFile.setLocalFile(localBookFileName);

                        updateAudioJsonMetaInfo(book, localBookFileName);
                    }

                    DownloadedBookRepository bookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                    RealmDownloadedBook downloadedBook = new RealmDownloadedBook();
                    downloadedBook.setId(book.getId());
                    // The offline flag is set before serialization so that the stored JSON carries
                    // it.
                    book.setOffline(true);
                    downloadedBook.setBookData(JsonUtils.objectToJson(book));
                    // The total is the book file size plus the cover size; for example, 5,000,000
                    // + 40,000 = 5,040,000. It uses the actual file length, not the larger value
                    // reported by updateDownloadSize.
                    downloadedBook.setTotalSize(downloadBookSize + fLen);
                    downloadedBook.setStatus("DOWNLOADED");

                    bookRepository.save(downloadedBook);
                    // Sent only after save, so that mergeChapterInfo triggered by this message
                    // finds the record.
                    callback.sendMessage(new Message());
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    updateStatus(downloadingFileId, DownloadStatus.failed, "");
                }
            }
        });
        downloadBookInfoThread.start();
    }

    /**
     * Runs on a new thread. It reloads the stored book JSON, replaces the chapter with the same
     * id, rewrites the manifest URLs for audio, saves the JSON, posts a ready event for the
     * chapter, and then recomputes the stored total size.
     */
    private void mergeChapterInfo(Book book, Chapter chapter) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadedBookRepository bookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                    // With no saved record there is nothing to merge, and no event is posted.
                    if (!bookRepository.isExists(book.getId())) {
                        return;
                    }
                    RealmDownloadedBook realmDownloadedBook = bookRepository.getOne(book.getId());
                    Book dbBook = JsonUtils.jsonToObject(realmDownloadedBook.getBookData(), new TypeToken<Book>() {
                    });

                    // Linear search by chapter id; if no chapter matches, the incoming chapter is
                    // not added and the stored list stays as it was.
                    int index = -1;
                    for (int i = 0; i < dbBook.getChapters().size(); i++) {
                        if (chapter.getId().equals(dbBook.getChapters().get(i).getId())) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        dbBook.getChapters().set(index, chapter);//合并章节
                    }

                    // For audio, updateAudioJsonByChapter also sets the chapter's href, and
                    // because that same object was placed in the list above, the new href is what
                    // gets serialized next.
                    if (BookType.audio == book.getBookType()) {
                        updateAudioJsonByChapter(dbBook, chapter);
                    }

                    String str = JsonUtils.objectToJson(dbBook);
                    // The JSON is saved before the ready event, which is posted 50 ms later, so
                    // listeners read the merged chapter.
                    bookRepository.updateBookData(realmDownloadedBook.getId(), str);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId(), chapter.getId())), 50);

                    //合并章节,更新总大小
                    long size = 0;
                    // Adds the local sizes of the offline chapters and then the cover; for
                    // example, chapters of 3,000,000 and 2,000,000 bytes with a 40,000-byte cover
                    // give 5,040,000, which replaces the total saved by downloadBookInfo.
                    for (Chapter ch : dbBook.getChapters()) {
                        if (ch.isOffline()) {
                            size += ch.getChapterFile().getLocalSize();
                        }
                    }

                    size += dbBook.getCover().getLocalSize();
                    bookRepository.updateTotalSize(realmDownloadedBook.getId(), size);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    private void updateAudioJsonByChapter(Book book, Chapter chapter) throws Exception {
        String downloadUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(book.getBookFile().getLocalFile()));
        String coverUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(book.getCover().getLocalFile()));
        String chapterUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(chapter.getChapterFile().getLocalFile()));
        chapter.setHref(chapterUrl);

        String filePath = book.getBookFile().getLocalFile();
        // Reads the manifest from the local path stored in the book, which must already hold the
        // chapter ids written by updateAudioJsonMetaInfo.
        String jsonStr = FileCacheUtils.readFileToString(filePath);
        WebPubAudio json = JsonUtils.jsonToObject(jsonStr, new TypeToken<WebPubAudio>() {
        });

        //self,cover
        for (Link link : json.getLinks()) {
            if ("self".equals(link.getRel())) {
                link.setHref(downloadUrl);
            }
            if ("cover".equals(link.getRel())) {
                link.setHref(coverUrl);
            }
        }

        //readingOrder
        for (ReadingOrder readingOrder : json.getReadingOrder()) {
            // Only entries whose chapter id matches get the new URL; entries with no id, such as
            // the intro track, never match.
            if (chapter.getId().equals(readingOrder.getChapterId())) {
                readingOrder.setHref(chapterUrl);
            }
        }

        //toc
        for (Toc toc : json.getToc()) {
            if (chapter.getId().equals(toc.getChapterId())) {
                toc.setHref(chapterUrl);
            }
        }

        //写入文件
        FileCacheUtils.writeStringToFile(filePath, JsonUtils.objectToJson(json));
    }

    //按href给readingOrder和toc补上章节id
    private void updateAudioJsonMetaInfo(Book book, String filePath) throws Exception {
        String jsonStr = FileCacheUtils.readFileToString(filePath);
        WebPubAudio json = JsonUtils.jsonToObject(jsonStr, new TypeToken<WebPubAudio>() {
        });
        // Built from the original chapter hrefs. A duplicate href keeps the last chapter's id, and
        // any href with no matching chapter gets a null id.
        Map<String, String> hrefChapterId = new HashMap<>();
        for (Chapter chapter : book.getChapters()) {
            hrefChapterId.put(chapter.getHref(), chapter.getId());
        }

        // Ids are set before the intro is inserted, so the intro entry never receives a chapter
        // id.
        for (ReadingOrder readingOrder : json.getReadingOrder()) {
            readingOrder.setChapterId(hrefChapterId.get(readingOrder.getHref()));
        }

        // The intro must be added before the file is written, so that it ends up as the first
        // entry of the stored readingOrder.
        appendAudioIntro(json);

        //toc
        for (Toc toc : json.getToc()) {
            toc.setChapterId(hrefChapterId.get(toc.getHref()));
        }

        //写入文件
        FileCacheUtils.writeStringToFile(filePath, JsonUtils.objectToJson(json));
    }

    /**
     * Adds a first reading-order entry that points, through the local audio server, at
     * app_intro.mp3 in the app's files/audio directory. It has a one-space title, the audio
     * locator type and a bitrate of 128. Any exception leaves the manifest without the intro.
     */
    private void appendAudioIntro(WebPubAudio json) {
        try {
            //第一章是欢迎词
            String audioIntro = String.format("%s%s%s", new java.io.File(context.getFilesDir(), "audio").getAbsolutePath(), java.io.File.separatorChar, "app_intro.mp3");
            String introUrl = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, DataUtils.base64EncodeNoWrap(audioIntro));
            ReadingOrder readingOrder = new ReadingOrder();
            readingOrder.setTitle(" ");
            readingOrder.setHref(introUrl);
            readingOrder.setType(LocatorType.audio.getValue());
            readingOrder.setBitrate(128);
            json.getReadingOrder().add(0, readingOrder);
        } catch (Exception e) {

        }
    }


    /**
     * Can be called from any thread: the repository write runs on the main looper and stores the
     * enum name (for example "failed"), and 200 ms later an OnUpdateDownloadingFileEvent tells the
     * UI to reload that id.
     */
    public static void updateStatus(String id, DownloadStatus status, String statusMsg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                downloadingFileRepository.updateStatus(id, status.name(), statusMsg);
                new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnUpdateDownloadingFileEvent(id)), 200);
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Like updateStatus, but it writes the downloaded size and also posts the show-notification
     * event at once, with no size threshold.
     */
    public static void updateDownloadSize(String id, long downloadedSize) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                downloadingFileRepository.updateDownloadSize(id, downloadedSize);
                new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnUpdateDownloadingFileEvent(id)), 200);
                EventBusUtils.post(new OnDownloadingFileShowNotificationEvent(id));
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }
}
