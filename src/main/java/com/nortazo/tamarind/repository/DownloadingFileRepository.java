/*
 * Tracks files queued or in progress for download, with a status, note, size and time per record.
 * Unlike the sibling repositories, every method works on the single Realm opened in the
 * constructor and kept in myRealm, so query results and getOne return live managed objects tied to
 * that Realm and its thread. Status queries return records ordered by time, and the bulk deletes
 * gather matching ids first and then remove each one through delete. Writes are synchronized on
 * the repository instance.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.download.DownloadStatus;
import com.nortazo.tamarind.model.download.RealmDownloadingFile;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class DownloadingFileRepository {
    public static final String TABLE_NAME = "downloading_file";

    private Context context;
    private Realm myRealm;

    public DownloadingFileRepository(Context context) {
        this.context = context;
        myRealm = Realm.getInstance(
                new RealmConfiguration.Builder(context)
                        .name(TABLE_NAME)
                        .schemaVersion(3L)
                        .deleteRealmIfMigrationNeeded()
                        .build());
    }

    private Realm getInstance() {
        Context context = MyApplication.getAppContext().getApplicationContext();

        return Realm.getInstance(
                new RealmConfiguration.Builder(context)
                        .name(TABLE_NAME)
                        .schemaVersion(3L)
                        .deleteRealmIfMigrationNeeded()
                        .build());
    }

    public boolean isExists(String id) {
        RealmDownloadingFile downloadingFile = myRealm.where(RealmDownloadingFile.class)
                .equalTo("id", id)
                .findFirst();
        return downloadingFile != null;
    }

    /**
     * Returns the managed object itself, or null when the id is absent; any change to it must
     * happen inside a transaction on myRealm.
     */
    public RealmDownloadingFile getOne(String id) {
        RealmDownloadingFile downloadingFile = myRealm.where(RealmDownloadingFile.class)
                .equalTo("id", id)
                .findFirst();
        return downloadingFile;
    }

    public synchronized void delete(String id) {
        myRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmDownloadingFile result = myRealm.where(RealmDownloadingFile.class)
                        .equalTo("id", id)
                        .findFirst();

                if (result != null) {
                    result.removeFromRealm();
                }
            }
        });
    }

    public synchronized void save(RealmDownloadingFile downloadingFile) {
        myRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                myRealm.copyToRealmOrUpdate(downloadingFile);
            }
        });
    }

    /**
     * The record must exist, otherwise the setters run on null and throw. Status and note change
     * together in one transaction.
     */
    public synchronized void updateStatus(final String id, final String status, final String note) {
        myRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmDownloadingFile downloadingFile = myRealm.where(RealmDownloadingFile.class)
                        .equalTo("id", id)
                        .findFirst();
                downloadingFile.setStatus(status);
                downloadingFile.setNote(note);
                myRealm.copyToRealmOrUpdate(downloadingFile);
            }
        });
    }

    /**
     * Same precondition as updateStatus; only downloadSize changes.
     */
    public synchronized void updateDownloadSize(final String id, final long downloadSize) {
        myRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmDownloadingFile downloadingFile = myRealm.where(RealmDownloadingFile.class)
                        .equalTo("id", id)
                        .findFirst();
                downloadingFile.setDownloadSize(downloadSize);
                myRealm.copyToRealmOrUpdate(downloadingFile);
            }
        });
    }

    /**
     * A page past the end is handled here: with total 25, page 3 and pageSize 10, from is 30 and
     * to is 25, so from > to and an empty page is returned. When from equals to, subList is empty
     * as well.
     */
    public Page<RealmDownloadingFile> getAll(int page, int pageSize) {
        RealmResults<RealmDownloadingFile> list = myRealm.where(RealmDownloadingFile.class).findAllSorted("time", Sort.DESCENDING);
        long total = myRealm.where(RealmDownloadingFile.class).count();

        int from = page * pageSize;
        int to = (int) Math.min(total, from + pageSize);
        if (from > to) {
            List<RealmDownloadingFile> items = new ArrayList<>();
            return new Page<>(items, page, pageSize, total);
        } else {
            List<RealmDownloadingFile> items = list.subList(from, to);
            return new Page<>(items, page, pageSize, total);
        }
    }

    /**
     * endsWith matches any bookId that ends with the given text, so "12" also matches "312";
     * findFirst returns the first such record Realm yields, or null.
     */
    public RealmDownloadingFile getCurrentByBookId(String bookId) {
        return myRealm.where(RealmDownloadingFile.class).endsWith("bookId", bookId).findFirst();
    }

    /**
     * Both fields are matched by suffix, in the same way as getCurrentByBookId.
     */
    public RealmDownloadingFile getCurrentByBookIdAndChapterId(String bookId, String chapterId) {
        return myRealm.where(RealmDownloadingFile.class).endsWith("bookId", bookId).endsWith("chapterId", chapterId).findFirst();
    }

    /**
     * Oldest pending first by time; the RealmResults returned stays live on myRealm, so its size
     * and contents shift as statuses are written.
     */
    public List<RealmDownloadingFile> getPendingFiles() {
        RealmResults<RealmDownloadingFile> list = myRealm.where(RealmDownloadingFile.class)
                .equalTo("status", DownloadStatus.pending.name())
                .findAllSorted("time", Sort.ASCENDING);
        return list;
    }

    public List<RealmDownloadingFile> getDownloadingFiles() {
        RealmResults<RealmDownloadingFile> list = myRealm.where(RealmDownloadingFile.class)
                .equalTo("status", DownloadStatus.downloading.name())
                .findAllSorted("time", Sort.ASCENDING);
        return list;
    }

    /**
     * Ids are copied out before any delete, so the loop never walks live results that each delete
     * changes. Calling the synchronized delete from here works because Java monitors are
     * reentrant. Each id is removed in its own transaction.
     */
    public synchronized void deleteByBookId(String bookId) {
        RealmResults<RealmDownloadingFile> list = myRealm.where(RealmDownloadingFile.class)
                .equalTo("bookId", bookId)
                .findAll();
        List<String> listId = new ArrayList<>();
        for (RealmDownloadingFile item : list) {
            listId.add(item.getId());
        }
        for (String s : listId) {
            delete(s);
        }
    }

    /**
     * The time bound is inclusive: a record at exactly time is deleted.
     */
    public synchronized void deleteBeforeTime(long time) {
        RealmResults<RealmDownloadingFile> list = myRealm.where(RealmDownloadingFile.class).lessThanOrEqualTo("time", time).findAll();
        List<String> listId = new ArrayList<>();
        for (RealmDownloadingFile item : list) {
            listId.add(item.getId());
        }
        for (String s : listId) {
            delete(s);
        }
    }

    /**
     * Inclusive lower bound; removes every record at or after time, whatever its status.
     */
    public synchronized void deleteFromTime(long time) {
        RealmResults<RealmDownloadingFile> list = myRealm.where(RealmDownloadingFile.class).greaterThanOrEqualTo("time", time).findAll();
        List<String> listId = new ArrayList<>();
        for (RealmDownloadingFile item : list) {
            listId.add(item.getId());
        }
        for (String s : listId) {
            delete(s);
        }
    }

    /**
     * Only finished records at or after time are removed: downloaded, failed or cancelled. The
     * status group is ANDed with the time condition, so rows with any other status, such as
     * pending or downloading, stay.
     */
    public synchronized void deleteDownloadedFromTime(long time) {
        RealmResults<RealmDownloadingFile> list = myRealm.where(RealmDownloadingFile.class)
                .greaterThanOrEqualTo("time", time)
                .beginGroup()
                .equalTo("status", DownloadStatus.downloaded.name()).or()
                .equalTo("status", DownloadStatus.failed.name()).or()
                .equalTo("status", DownloadStatus.cancelled.name())
                .endGroup()
                .findAll();
        List<String> listId = new ArrayList<>();
        for (RealmDownloadingFile item : list) {
            listId.add(item.getId());
        }
        for (String s : listId) {
            delete(s);
        }
    }
}
