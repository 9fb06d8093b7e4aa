/*
 * Records books being read, keyed by id, in a Realm file named by TABLE_NAME. Every method obtains
 * a fresh Realm from getInstance and releases it through try-with-resources. Pages are returned as
 * detached copies so callers can use them after the Realm is closed. The constructor opens the
 * file once under schema version 3, deleting it if a migration would be needed. Writing methods
 * hold the object's monitor.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmReadingBook;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class ReadingBookRepository {

  public static final String TABLE_NAME = "reading_book";

  private Context context;
  private Realm myRealm;

  /**
   * The open-then-close applies the configuration at construction time. Its settings must equal
   * those in getInstance so both address the same file.
   */
  public ReadingBookRepository(Context context) {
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

  public boolean isExists(final String id) {
    try (Realm realm = getInstance()) {
      RealmReadingBook o = realm.where(RealmReadingBook.class).equalTo("id", id).findFirst();
      return o != null;
      }
  }

  /**
   * Runs the lookup and removal in a single transaction, and does nothing when no row has this id.
   */
  public synchronized void delete(final String id) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          RealmReadingBook o = realm.where(RealmReadingBook.class).equalTo("id", id).findFirst();
          if (o != null) {
            o.removeFromRealm();
          }
        }
      });
      }
  }

  public synchronized void save(final RealmReadingBook readingBook) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          realm.copyToRealmOrUpdate(readingBook);
        }
      });
      }
  }

  /**
   * Newest time first, copied out before the Realm closes. Example: page 1 with perPage 10 over 14
   * rows gives indexes 10 to 14, which is four books. page*perPage must stay within the total for
   * subList.
   */
  public Page<RealmReadingBook> getAll(int page, int perPage) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmReadingBook> results = realm.where(RealmReadingBook.class).findAllSorted("time", Sort.DESCENDING);
      long totalCount = realm.where(RealmReadingBook.class).count();
      int fromIndex = page * perPage;
      int toIndex = (int) Math.min(totalCount, fromIndex + perPage);
      List<RealmReadingBook> list = realm.copyFromRealm(results.subList(fromIndex, toIndex));
      Page<RealmReadingBook> p = new Page<>(list, page, perPage, totalCount);
      return p;
      }
  }

  /**
   * Unlike the purges in the other repositories, this removes rows with time at or after the given
   * value. Ids are listed first, then each is removed by delete in its own transaction under the
   * same reentrant lock.
   */
  public synchronized void deleteFromTime(long time) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmReadingBook> results = realm.where(RealmReadingBook.class).greaterThanOrEqualTo("time", time).findAll();
      List<String> ids = new ArrayList<String>();
      for (RealmReadingBook o:results) {
        String id = o.getId();
        ids.add(id);
      }
      for (String id:ids) {
        delete(id);
      }
      }
  }
}
