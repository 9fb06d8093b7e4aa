/*
 * Runs a download queue whose state lives in static fields of DownloadFileWorker. addQueue saves a
 * new download as a pending record through saveDownloadFile on a background thread. It then
 * registers the event in EVENT_MAP and appends its id to QUEUE. The timer started by init checks
 * once a second and, when QUEUE_LOCK is clear and ids are waiting, sets the lock and posts
 * OnNextDownloadingFileEvent for whatever handles the next file; this class never clears the lock.
 * Progress reports pass through a per-URL throttle, showNotification draws one progress
 * notification per file, and cancelPendingTask cancels every pending or downloading record.
 */
package com.nortazo.tamarind.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;
import com.nortazo.tamarind.model.BookType;
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.File;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.DownloadingFile;
import com.nortazo.tamarind.model.download.RealmDownloadingFile;
import com.nortazo.tamarind.model.event.OnNewDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnNextDownloadingFileEvent;
import com.nortazo.tamarind.model.event.OnShowToastEvent;
import com.nortazo.tamarind.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.tamarind.repository.DownloadingFileRepository;
import com.nortazo.tamarind.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DownloadFileWorkerService {
    /**
     * Eager singleton created when the class loads; every caller shares this one instance and the
     * monitor that addQueue locks.
     */
    private static final DownloadFileWorkerService INSTANCE = new DownloadFileWorkerService();

    public static DownloadFileWorkerService getInstance() {
        return INSTANCE;
    }

    /**
     * Each call starts another Timer whose task runs at once and then every 1000 ms, so calling
     * init twice doubles the polling.
     */
    public void init(Context context) {
        try {
            new Timer().scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The catch keeps one failing tick from ending the schedule, since an
                    // exception escaping a TimerTask stops its Timer for good.
                    try {
                        // Checking the lock before setting it lets this timer post at most one
                        // next-file event until the lock is cleared again.
                        if (!DownloadFileWorker.QUEUE_LOCK.get() && !DownloadFileWorker.QUEUE.isEmpty()) {
                            DownloadFileWorker.QUEUE_LOCK.set(true);
                            EventBusUtils.post(new OnNextDownloadingFileEvent());
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * The work runs on a new thread so the caller does not wait on the database write. Locking the
     * singleton makes the duplicate check and the inserts one step, so a second event with the
     * same id arriving at the same time returns without saving.
     */
    public void addQueue(OnNewDownloadingFileEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (DownloadFileWorkerService.this) {
                        if (DownloadFileWorker.EVENT_MAP.containsKey(event.getEventId())) {
                            return;
                        }
                        // The record is saved and cached in DWNFL_MAP before the id enters QUEUE,
                        // so the timer never picks up an id whose record is not stored yet.
                        String downloadingFileId = saveDownloadFile(event);
                        event.setDownloadingFileId(downloadingFileId);
                        DownloadFileWorker.EVENT_MAP.put(event.getEventId(), event);
                        DownloadFileWorker.QUEUE.add(event.getEventId());
                    }
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Builds a pending record keyed by the event id, with downloaded size 0, the current time and
     * the book, chapter and file serialized to JSON. It saves the record, schedules a toast and
     * caches a DownloadingFile copy, then returns that id. Book and file must be non-null, but
     * chapter may be null: the chapter id is then left unset and the name is the book name alone.
     */
    public String saveDownloadFile(OnNewDownloadingFileEvent event) {
        Book book = event.getBook();
        Chapter chapter = event.getChapter();
        File file = event.getFile();
        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
        RealmDownloadingFile realmDownloadingFile = new RealmDownloadingFile();
        realmDownloadingFile.setId(event.getEventId());
        realmDownloadingFile.setFileId(file.getId());
        realmDownloadingFile.setStatus(DownloadStatus.pending.name());
        realmDownloadingFile.setBookId(book.getId());
        realmDownloadingFile.setFileSize(file.getSize());
        realmDownloadingFile.setDownloadSize(0L);
        realmDownloadingFile.setBookData(JsonUtils.objectToJson(book));
        realmDownloadingFile.setChapterData(JsonUtils.objectToJson(chapter));
        realmDownloadingFile.setFileData(JsonUtils.objectToJson(file));
        realmDownloadingFile.setTime(System.currentTimeMillis());
        if (chapter != null) {
            realmDownloadingFile.setChapterId(chapter.getId());
        }
        String fileName = book.getName();
        // Only multi-chapter books are shortened. For example, a 25-character name keeps its first
        // 20 characters plus "...", then gets " - " and the chapter name appended. Single-chapter
        // book names stay whole.
        if (BookType.hasMultipleChapters(book.getBookType()) && fileName.length() > 20) {
            fileName = fileName.substring(0, 20) + "...";
        }
        realmDownloadingFile.setFileName(chapter != null ? fileName + " - " + chapter.getName() : fileName);
        downloadingFileRepository.save(realmDownloadingFile);
        // The toast is posted on the main looper 200 ms later, and a failure there is only logged,
        // so the save above stands either way.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(
                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_pending_downloading_file_toast"),
                        realmDownloadingFile.getFileName()
                ), CuteToast.INFO));
            } catch (Exception e) {
                Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            }
        }, 200);
        DownloadFileWorker.DWNFL_MAP.put(realmDownloadingFile.getId(), DownloadingFile.fromRealm(realmDownloadingFile));
        return realmDownloadingFile.getId();
    }

    /**
     * Reports for URLs missing from downloadFileUrlMap are dropped. A size is written only when
     * strictly more than UPDATE_FILE_SIZE_MILLIS_INTERVAL has passed since that URL's last write.
     * A URL with no stored time counts as written at 0, so its first report always goes through.
     */
    public void processUpdateDownloadSize(Context context, OnUpdateDownloadSizeEvent event) {
        try {
            if (!DownloadFileWorker.downloadFileUrlMap.containsKey(event.getUrl())) {
                return;
            }
            long millis = System.currentTimeMillis();
            long time = DownloadFileWorker.downloadFileUpdateTimeMap.containsKey(event.getUrl()) ? DownloadFileWorker.downloadFileUpdateTimeMap.get(event.getUrl()) : 0L;
            if (millis - time > DownloadFileWorker.UPDATE_FILE_SIZE_MILLIS_INTERVAL) {
                DownloadFileWorker.updateDownloadSize(DownloadFileWorker.downloadFileUrlMap.get(event.getUrl()), event.getTotalSize());
                // The time is stored only after a write, so reports skipped inside the interval do
                // not push the next write back.
                DownloadFileWorker.downloadFileUpdateTimeMap.put(event.getUrl(), millis);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Merges the pending and downloading records and marks each one cancelled with a localized
     * note. Each update has its own try, so one failed record does not stop the rest.
     */
    public void cancelPendingTask() {
        try {
            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
            List<RealmDownloadingFile> pendingFile = downloadingFileRepository.getPendingFiles();
            List<RealmDownloadingFile> downloadingFile = downloadingFileRepository.getDownloadingFiles();
            List<RealmDownloadingFile> total = Stream.concat(pendingFile.stream(), downloadingFile.stream()).collect(Collectors.toList());
            String cancelNote = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_system_cancel");
            for (RealmDownloadingFile item : total) {
                try {
                    downloadingFileRepository.updateStatus(item.getId(), DownloadStatus.cancelled.name(), cancelNote);
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The first call for a fileId takes the next counter value as its notification id and stores
     * it. Later calls reuse that id, so repeated progress updates replace one notification instead
     * of stacking new ones.
     */
    public void showNotification(Context context, String fileId) {
        try {
            Integer notificationId = -1;
            if (DownloadFileWorker.notificationIdCounterMap.containsKey(fileId)) {
                notificationId = DownloadFileWorker.notificationIdCounterMap.get(fileId);
            } else {
                notificationId = DownloadFileWorker.notificationIdCounter.incrementAndGet();
                DownloadFileWorker.notificationIdCounterMap.put(fileId, notificationId);
            }
            if (notificationId == -1) {
                return;
            }
            DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
            DownloadingFile downloadingFile = DownloadingFile.fromRealm(downloadingFileRepository.getOne(fileId));
            // Computed in floating point and then truncated: 512 of 2048 bytes gives 25. Any value
            // of 100 or more shows the downloaded text instead of the downloading one.
            int progress = (int) ((downloadingFile.getDownloadSize() * 1.0 / downloadingFile.getFileSize()) * 100);
            String title = downloadingFile.getFileName();
            String subContent;
            if (progress < 100) {
                subContent = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloading");
            } else {
                subContent = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloaded");
            }
            Intent intent = new Intent(context, DownloadManagerActivity.class);
            final PendingIntent resultPendingIntent;
            // From Android 12 a PendingIntent must state its mutability, so that branch adds
            // FLAG_MUTABLE. FLAG_UPDATE_CURRENT with request code 0 makes every file's
            // notification share one intent that opens the download manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                resultPendingIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O. Creating the "download" channel
            // again with the same id does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("download", "Download",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
            // The channel id must match the "download" channel created above, or the notification
            // will not show on Android O and later.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "download");
            notification.setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subContent))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher_round_xxxhdpi
                    )
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentTitle(title)
                    .setContentText(subContent)
                    .setContentIntent(resultPendingIntent)
                    .setProgress(100, progress, false);
            notificationManager.notify(notificationId, notification.build());
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
