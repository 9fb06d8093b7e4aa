/*
 * Persists downloaded books in a Realm file named downloaded_book. Every public method opens its
 * own Realm through getInstance inside try-with-resources, so each call sees the current file and
 * releases it on return. getOne, getById and getAll return detached copies made with
 * copyFromRealm, which stay usable after the Realm closes. Writes are synchronized on the
 * repository instance.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmDownloadedBook;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;
import java.util.Optional;

public class DownloadedBookRepository {
    public static final String TABLE_NAME = "downloaded_book";

    private Context context;
    private Realm myRealm;

    public DownloadedBookRepository(Context context) {
        this.context = context;
        myRealm = Realm.getInstance(
                new RealmConfiguration.Builder(context)
                        .name(TABLE_NAME)
                        .schemaVersion(3L)
                        .deleteRealmIfMigrationNeeded()
                        .build());
        // Opening once here applies the configuration, creating the file or wiping it on a schema
        // mismatch; closing it leaves all later work to getInstance.
        myRealm.close();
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
        try (Realm realm = getInstance()) {
            RealmDownloadedBook downloadedBook = realm.where(RealmDownloadedBook.class)
                    .equalTo("id", id)
                    .findFirst();
            return downloadedBook != null;
        }
    }

    /**
     * Returns null rather than an Optional when the id is absent; getById gives the same detached
     * copy wrapped in Optional.
     */
    public RealmDownloadedBook getOne(String id) {
        try (Realm realm = getInstance()) {
            RealmDownloadedBook downloadedBook = realm.where(RealmDownloadedBook.class)
                    .equalTo("id", id)
                    .findFirst();
            return downloadedBook == null ? null : realm.copyFromRealm(downloadedBook);
        }

    }

    public Optional<RealmDownloadedBook> getById(String id) {
        try (Realm realm = getInstance()) {
            RealmDownloadedBook downloadedBook = realm.where(RealmDownloadedBook.class)
                    .equalTo("id", id)
                    .findFirst();
            return downloadedBook == null ? Optional.empty() : Optional.of(realm.copyFromRealm(downloadedBook));
        }

    }

    /**
     * Counts all stored books in the database without loading them.
     */
    public long countAll() {
        try (Realm realm = getInstance()) {
            return realm.where(RealmDownloadedBook.class)
                    .count();
        }
    }

    /**
     * Removing an id that is not stored does nothing because the null result is skipped.
     */
    public synchronized void delete(String id) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmDownloadedBook result = realm.where(RealmDownloadedBook.class)
                            .equalTo("id", id)
                            .findFirst();

                    if (result != null) {
                        result.removeFromRealm();
                    }
                }
            });
        }
    }

    public synchronized void save(RealmDownloadedBook downloadedBook) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(downloadedBook);
                }
            });
        }
    }

    /**
     * The book with this id must exist, otherwise setBookData is called on null and the
     * transaction throws. The managed object is changed in place, and copyToRealmOrUpdate writes
     * it back under its primary key.
     */
    public synchronized void updateBookData(final String id, final String bookData) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmDownloadedBook downloadedBook = realm.where(RealmDownloadedBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    downloadedBook.setBookData(bookData);

                    realm.copyToRealmOrUpdate(downloadedBook);
                }
            });
        }
    }

    /**
     * Same rules as updateBookData: the id must exist, and the size is written back in the same
     * transaction.
     */
    public synchronized void updateTotalSize(final String id, final long totalSize) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmDownloadedBook downloadedBook = realm.where(RealmDownloadedBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    downloadedBook.setTotalSize(totalSize);

                    realm.copyToRealmOrUpdate(downloadedBook);
                }
            });
        }
    }

    /**
     * Zero-based paging, newest first: page 1 with pageSize 20 reads indices 20 up to min(total,
     * 40). Items are copied out so the page outlives the closed Realm.
     */
    public Page<RealmDownloadedBook> getAll(int page, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmDownloadedBook> list = realm.where(RealmDownloadedBook.class).findAllSorted("time", Sort.DESCENDING);
            long total = realm.where(RealmDownloadedBook.class).count();

            int from = page * pageSize;
            int to = (int) Math.min(total, from + pageSize);

            List<RealmDownloadedBook> items = realm.copyFromRealm(list.subList(from, to));
            return new Page<>(items, page, pageSize, total);
        }
    }
}
