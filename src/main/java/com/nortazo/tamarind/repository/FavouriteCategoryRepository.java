/*
 * Keeps favourite categories with a time stamp in the favourite_category Realm file and supports
 * save, lookup, removal, paging and pruning by time. Each call opens a Realm through getInstance
 * and closes it on return, and getAll returns detached copies. deleteBeforeTime finds expired rows
 * on one Realm and then removes each through delete, which opens another Realm for its own
 * transaction.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmFavouriteCategory;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class FavouriteCategoryRepository {
    public static final String TABLE_NAME = "favourite_category";

    private Context context;
    private Realm myRealm;

    public FavouriteCategoryRepository(Context context) {
        this.context = context;
        myRealm = Realm.getInstance(
                new RealmConfiguration.Builder(context)
                        .name(TABLE_NAME)
                        .schemaVersion(3L)
                        .deleteRealmIfMigrationNeeded()
                        .build());
        // Opening here applies the configuration once, creating the file or wiping it on a schema
        // mismatch; nothing is kept open.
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
            RealmFavouriteCategory favouriteCategory = realm.where(RealmFavouriteCategory.class)
                    .equalTo("id", id)
                    .findFirst();
            return favouriteCategory != null;
        }
    }

    /**
     * A missing id leaves the file unchanged because the null result is skipped.
     */
    public synchronized void delete(String id) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmFavouriteCategory result = realm.where(RealmFavouriteCategory.class)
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
     * Saving a category whose primary key already exists overwrites it rather than adding a
     * duplicate.
     */
    public synchronized void save(RealmFavouriteCategory favourite) {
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
     * Newest first and zero-based: page 1 with pageSize 10 covers indices 10 up to min(total, 20),
     * copied out of the Realm before it closes.
     */
    public Page<RealmFavouriteCategory> getAll(int page, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmFavouriteCategory> list = realm.where(RealmFavouriteCategory.class).findAllSorted("time", Sort.DESCENDING);
            long total = realm.where(RealmFavouriteCategory.class).count();

            int from = page * pageSize;
            int to = (int) Math.min(total, from + pageSize);

            List<RealmFavouriteCategory> items = realm.copyFromRealm(list.subList(from, to));
            return new Page<>(items, page, pageSize, total);
        }
    }

    /**
     * Removes categories whose time is at or before the given value. Ids are collected first, so
     * the loop does not walk live results while delete changes them. The synchronized lock on
     * delete is reentrant, so calling it from here does not block.
     */
    public synchronized void deleteBeforeTime(long time) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmFavouriteCategory> list = realm.where(RealmFavouriteCategory.class).lessThanOrEqualTo("time", time).findAll();
            List<String> listId = new ArrayList<>();
            for (RealmFavouriteCategory item : list) {
                listId.add(item.getId());
            }
            for (String s : listId) {
                delete(s);
            }
        }

    }
}
