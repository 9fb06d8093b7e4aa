/*
 * Saves, checks, removes and pages favourite books in a Realm file. Each public method opens its
 * own Realm via getInstance and closes it in try-with-resources; the constructor opens the
 * configured Realm once and closes it immediately. Writes are synchronized on the repository
 * instance.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmFavouriteBook;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class FavouriteBookRepository {
    public static final String TABLE_NAME = "downloading_file";

    private Context context;
    private Realm myRealm;

    public FavouriteBookRepository(Context context) {
        this.context = context;
        myRealm = Realm.getInstance(
                new RealmConfiguration.Builder(context)
                        .name(TABLE_NAME)
                        .schemaVersion(3L)
                        .deleteRealmIfMigrationNeeded()
                        .build());
        myRealm.close();
    }

    /**
     * Rebuilds the configuration from the application context on each call; callers own the
     * returned Realm and must close it.
     */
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
            RealmFavouriteBook book = realm.where(RealmFavouriteBook.class)
                    .equalTo("id", id)
                    .findFirst();
            return book != null;
        }
    }

    /**
     * An id that is not stored is skipped, so a second delete of the same id changes nothing.
     */
    public synchronized void delete(String id) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmFavouriteBook result = realm.where(RealmFavouriteBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (result != null) {
                        result.removeFromRealm();
                    }
                }
            });
        }
    }

    /**
     * copyToRealmOrUpdate replaces an existing favourite with the same primary key instead of
     * adding a second one.
     */
    public synchronized void save(RealmFavouriteBook favourite) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(favourite);
                }
            });
        }
    }

    /**
     * Zero-based paging, newest favourites first by time: page 0 with pageSize 15 reads indices 0
     * up to min(total, 15). copyFromRealm detaches them, so the page is still readable after the
     * Realm closes.
     */
    public Page<RealmFavouriteBook> getAll(int page, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmFavouriteBook> list = realm.where(RealmFavouriteBook.class).findAllSorted("time", Sort.DESCENDING);
            long total = realm.where(RealmFavouriteBook.class).count();

            int from = page * pageSize;
            int to = (int) Math.min(total, from + pageSize);

            List<RealmFavouriteBook> items = realm.copyFromRealm(list.subList(from, to));
            return new Page<>(items, page, pageSize, total);
        }
    }
}
