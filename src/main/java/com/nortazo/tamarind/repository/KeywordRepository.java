/*
 * Keeps search keywords, keyed by the key string, in a separate Realm file named by TABLE_NAME.
 * Each call opens its own Realm via getInstance and closes it before returning, and listings are
 * handed out as detached copies. Construction opens the file once so that schema handling happens
 * before other calls. save, delete and the time-based purge are synchronized, so writes from one
 * repository object run one at a time.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmKeyword;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class KeywordRepository {
  public static final String TABLE_NAME = "keyword";

  private Context context;
  private Realm myRealm;

  /**
   * Opening and immediately closing triggers the deleteRealmIfMigrationNeeded check early. The
   * configuration must match the one built in getInstance.
   */
  public KeywordRepository(Context context) {
    this.context = context;
    RealmConfiguration config = new RealmConfiguration.Builder(context)
            .name(TABLE_NAME)
            .schemaVersion(3)
            .deleteRealmIfMigrationNeeded().build();
    myRealm = Realm.getInstance(config);
    myRealm.close();
  }

  private Realm getInstance() {
    Context c = MyApplication.getAppContext().getApplicationContext();
    RealmConfiguration config = new RealmConfiguration.Builder(c)
            .name(TABLE_NAME)
            .schemaVersion(3)
            .deleteRealmIfMigrationNeeded().build();
    return Realm.getInstance(config);
  }

  public boolean isExists(final String key) {
    try (Realm realm = getInstance()) {
      RealmKeyword o = realm.where(RealmKeyword.class).equalTo("key", key).findFirst();
      return o != null;
      }
  }

  /**
   * A key with no stored row leaves the file unchanged. The find and the remove happen inside one
   * transaction.
   */
  public synchronized void delete(final String key) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          RealmKeyword o = realm.where(RealmKeyword.class).equalTo("key", key).findFirst();
          if (o != null) {
            o.removeFromRealm();
          }
        }
      });
      }
  }

  /**
   * copyToRealmOrUpdate overwrites the row with the same primary key or inserts a new one.
   */
  public synchronized void save(final RealmKeyword keyword) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          realm.copyToRealmOrUpdate(keyword);
        }
      });
      }
  }

  /**
   * Sorted by time descending and copied out of Realm before it closes. Example: page 0 with
   * perPage 20 over 7 rows gives indexes 0 to 7. fromIndex beyond the row count makes subList
   * throw.
   */
  public Page<RealmKeyword> getAll(int page, int perPage) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmKeyword> results = realm.where(RealmKeyword.class).findAllSorted("time", Sort.DESCENDING);
      long totalCount = realm.where(RealmKeyword.class).count();
      int fromIndex = page * perPage;
      int toIndex = (int) Math.min(totalCount, fromIndex + perPage);
      List<RealmKeyword> list = realm.copyFromRealm(results.subList(fromIndex, toIndex));
      Page<RealmKeyword> p = new Page<>(list, page, perPage, totalCount);
      return p;
      }
  }

  /**
   * Keywords with time at or before the cutoff are collected into a plain list before any removal.
   * Each key is then deleted through delete in a separate transaction.
   */
  public synchronized void deleteBeforeTime(long time) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmKeyword> results = realm.where(RealmKeyword.class).lessThanOrEqualTo("time",time).findAll();
      List<String> keys = new ArrayList<String>();
      for (RealmKeyword result:results) {
        String key = result.getKey();
        keys.add(key);
      }

      for (String key:keys) {
        delete(key);
      }
      }
  }
}
