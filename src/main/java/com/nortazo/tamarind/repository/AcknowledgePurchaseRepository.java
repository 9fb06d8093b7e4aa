/*
 * Stores acknowledged-purchase records, keyed by order id, in their own Realm file. isExists,
 * getById, delete, save and getAll each open a fresh Realm from the application context and close
 * it when the try block ends. updateState writes through the Realm opened in the constructor,
 * which this class never closes. Writes are synchronized on the repository instance, so two
 * threads sharing one repository do not interleave transactions.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmAcknowledgePurchase;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;
import java.util.Optional;

public class AcknowledgePurchaseRepository {
    public static final String TABLE_NAME = "acknowledge_purchase";

    private Context context;
    private Realm myRealm;

    public AcknowledgePurchaseRepository(Context context) {
        this.context = context;
        // Schema version 3 with deleteRealmIfMigrationNeeded means a file written with a different
        // schema is wiped and recreated rather than migrated, and its records are lost.
        myRealm = Realm.getInstance(
                new RealmConfiguration.Builder(context)
                        .name(TABLE_NAME)
                        .schemaVersion(3L)
                        .deleteRealmIfMigrationNeeded()
                        .build());
    }

    /**
     * Builds the same configuration as the constructor, but from the application context; each
     * caller must close the returned Realm.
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

    public boolean isExists(String orderId) {
        try (Realm realm = getInstance()) {
            RealmAcknowledgePurchase acknowledgePurchase = realm.where(RealmAcknowledgePurchase.class)
                    .equalTo("orderId", orderId)
                    .findFirst();
            return acknowledgePurchase != null;
        }
    }

    public Optional<RealmAcknowledgePurchase> getById(String orderId) {
        try (Realm realm = getInstance()) {
            RealmAcknowledgePurchase acknowledgePurchase = realm.where(RealmAcknowledgePurchase.class)
                    .equalTo("orderId", orderId)
                    .findFirst();
            return acknowledgePurchase == null ? Optional.empty() : Optional.of(acknowledgePurchase);
        }

    }

    /**
     * The record for orderId must already exist; findFirst returns null otherwise and setSate
     * throws. copyToRealmOrUpdate then writes the changed state back under its primary key.
     */
    public synchronized void updateState(final String orderId, final String state) {
        myRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmAcknowledgePurchase done = myRealm.where(RealmAcknowledgePurchase.class)
                        .equalTo("orderId", orderId)
                        .findFirst();
                done.setSate(state);
                myRealm.copyToRealmOrUpdate(done);
            }
        });
    }

    /**
     * Deleting an unknown order id does nothing because the null result is skipped.
     */
    public synchronized void delete(String id) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmAcknowledgePurchase result = realm.where(RealmAcknowledgePurchase.class)
                            .equalTo("orderId", id)
                            .findFirst();
                    if (result != null) {
                        result.removeFromRealm();
                    }
                }
            });
        }
    }

    /**
     * copyToRealmOrUpdate inserts a new record or overwrites the one with the same primary key, so
     * saving twice keeps one row.
     */
    public synchronized void save(RealmAcknowledgePurchase favourite) {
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
     * Zero-based paging, newest first by time: for page 2 and pageSize 10, from is 20 and to is
     * min(total, 30), so a total of 25 gives items 20 to 24.
     */
    public Page<RealmAcknowledgePurchase> getAll(int page, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmAcknowledgePurchase> list = realm.where(RealmAcknowledgePurchase.class).findAllSorted("time", Sort.DESCENDING);
            long total = realm.where(RealmAcknowledgePurchase.class).count();

            int from = page * pageSize;
            int to = (int) Math.min(total, from + pageSize);

            List<RealmAcknowledgePurchase> items = list.subList(from, to);
            return new Page<>(items, page, pageSize, total);
        }
    }
}
