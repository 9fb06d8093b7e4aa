/*
 * Stores suggested books, keyed by id, in a Realm file named by TABLE_NAME. Each method opens its
 * own Realm through getInstance and closes it with try-with-resources, so no open instance is held
 * between calls. It offers existence checks, upserts, deletes, purging by age, and two paged
 * listings: one over all rows, and one limited to rows from a given time on. Returned pages are
 * detached copies that outlive the Realm. Construction must happen first so the file is opened
 * under schema version 3, which deletes it if a migration would be needed. Writes are synchronized
 * on the instance.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmSuggestionBook;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class SuggestionBookRepository {

  public static final String TABLE_NAME = "suggestion_book";

  private Context context;
  private Realm myRealm;

  /**
   * Opens and closes once to apply the configuration. The builder chain must stay in step with
   * getInstance so both reach the same file.
   */
  public SuggestionBookRepository(Context context) {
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
      RealmSuggestionBook o = realm.where(RealmSuggestionBook.class).equalTo("id", id).findFirst();
      return o != null;
      }
  }

  /**
   * The lookup and removal run in one transaction, and an unknown id changes nothing.
   */
  public synchronized void delete(final String id) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          RealmSuggestionBook o = realm.where(RealmSuggestionBook.class).equalTo("id", id).findFirst();
          if (o != null) {
            o.removeFromRealm();
          }
        }
      });
      }
  }

  /**
   * Replaces the row with a matching primary key, or inserts one when none exists.
   */
  public synchronized void save(final RealmSuggestionBook suggestionBook) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          realm.copyToRealmOrUpdate(suggestionBook);
        }
      });
      }
  }

  /**
   * Lists every row newest first. Example: page 3 with perPage 5 over 17 rows gives indexes 15 to
   * 17, which is two books. A page starting past the end makes subList throw.
   */
  public Page<RealmSuggestionBook> getAll(int page, int perPage) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmSuggestionBook> results = realm.where(RealmSuggestionBook.class).findAllSorted("time", Sort.DESCENDING);
      long totalCount = realm.where(RealmSuggestionBook.class).count();
      int fromIndex = page * perPage;
      int toIndex = (int) Math.min(totalCount, fromIndex + perPage);
      List<RealmSuggestionBook> list = realm.copyFromRealm(results.subList(fromIndex, toIndex));
      Page<RealmSuggestionBook> p = new Page<>(list, page, perPage, totalCount);
      return p;
      }
  }

  /**
   * Both the query and the count apply the same time ≥ from filter, so totalCount and the page
   * bounds describe the filtered set. Example: 9 rows at or after from, page 1 and perPage 4 give
   * indexes 4 to 8.
   */
  public Page<RealmSuggestionBook> getAll(int page, int perPage,long from) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmSuggestionBook> results = realm
          .where(RealmSuggestionBook.class).greaterThanOrEqualTo("time", from).findAllSorted("time", Sort.DESCENDING);
      long totalCount = realm.where(RealmSuggestionBook.class).greaterThanOrEqualTo("time", from).count();
      int fromIndex = page * perPage;
      int toIndex = (int) Math.min(totalCount, fromIndex + perPage);
      List<RealmSuggestionBook> list = realm.copyFromRealm(results.subList(fromIndex, toIndex));
      Page<RealmSuggestionBook> p = new Page<>(list, page, perPage, totalCount);
      return p;
      }
  }

  /**
   * Gathers ids with time at or before the cutoff, then deletes each through delete in its own
   * transaction. A failure partway leaves the earlier removals in place.
   */
  public synchronized void deleteBeforeTime(long time) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmSuggestionBook> results = realm.where(RealmSuggestionBook.class).lessThanOrEqualTo("time",time).findAll();
      List<String> ids = new ArrayList<String>();
      for (RealmSuggestionBook result:results) {
        String id = result.getId();
        ids.add(id);
      }

      for (String id:ids) {
        delete(id);
      }
      }
  }
}
