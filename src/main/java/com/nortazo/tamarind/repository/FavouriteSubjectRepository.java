/*
 * Persists favourite subjects, keyed by id, in a Realm file of their own named by TABLE_NAME. The
 * file supports existence checks, upserts, deletes, paged listing and purging by age. Each public
 * method opens a fresh Realm through getInstance and closes it with try-with-resources, so no live
 * instance is kept between calls. Writing methods are synchronized on the repository object.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmFavouriteSubject;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class FavouriteSubjectRepository {
  public static final String TABLE_NAME = "favourite_subject";

  private Context context;
  private Realm myRealm;

  /**
   * Opening and closing at once applies the configuration up front, deleting the file if schema
   * version 3 would need a migration. These builder settings must stay identical to getInstance's
   * so both reach the same file under the same rules.
   */
  public FavouriteSubjectRepository(Context context) {
    this.context = context;
    RealmConfiguration config = new RealmConfiguration.Builder(context)
        .name(TABLE_NAME)
        .schemaVersion(3)
        .deleteRealmIfMigrationNeeded().build();
    myRealm = Realm.getInstance(config);
    myRealm.close();
  }

  /**
   * Builds the configuration on the application context rather than the constructor's, and returns
   * an open Realm that the caller must close.
   */
  private Realm getInstance() {
    Context c = MyApplication.getAppContext().getApplicationContext();
    RealmConfiguration config = new RealmConfiguration.Builder(c)
        .name(TABLE_NAME)
        .schemaVersion(3)
        .deleteRealmIfMigrationNeeded().build();
    return Realm.getInstance(config);
  }

  public boolean isExists(final String id) {
    try (Realm realm = getInstance()) {
      RealmFavouriteSubject o = realm.where(RealmFavouriteSubject.class).equalTo("id", id).findFirst();
      return o != null;
      }
  }

  /**
   * Lookup and removal share one transaction, and an id with no row is a no-op.
   */
  public synchronized void delete(final String id) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          RealmFavouriteSubject o = realm.where(RealmFavouriteSubject.class).equalTo("id", id).findFirst();
          if (o != null) {
            o.removeFromRealm();
          }
        }
      });
      }
  }

  public synchronized void save(final RealmFavouriteSubject favourite) {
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
   * Returns a zero-based page, newest time first, as detached copies that stay readable after the
   * Realm closes. For example, page 2 with perPage 10 over 25 rows gives indexes 20 to 25, which
   * is five items. page*perPage must not exceed the total, since subList needs from ≤ to.
   */
  public Page<RealmFavouriteSubject> getAll(int page, int perPage) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmFavouriteSubject> results = realm.where(RealmFavouriteSubject.class).findAllSorted("time", Sort.DESCENDING);
      long totalCount = realm.where(RealmFavouriteSubject.class).count();
      int fromIndex = page * perPage;
      int toIndex = (int) Math.min(totalCount, fromIndex + perPage);
      List<RealmFavouriteSubject> list = realm.copyFromRealm(results.subList(fromIndex, toIndex));
      Page<RealmFavouriteSubject> p = new Page<>(list, page, perPage, totalCount);
      return p;
      }
  }

  /**
   * Removes rows whose time is at or before the cutoff. Ids are gathered first, then each goes
   * through delete in its own transaction, re-entering this object's lock. An earlier deletion
   * therefore stays done if a later one fails.
   */
  public synchronized void deleteBeforeTime(long time) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmFavouriteSubject> results = realm.where(RealmFavouriteSubject.class).lessThanOrEqualTo("time",time).findAll();
      List<String> ids = new ArrayList<String>();
      for (RealmFavouriteSubject result:results) {
        String id = result.getId();
        ids.add(id);
      }

      for (String id:ids) {
        delete(id);
      }
      }
  }
}
