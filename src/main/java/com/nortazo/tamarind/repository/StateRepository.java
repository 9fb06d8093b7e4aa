/*
 * Acts as a key–value store of RealmState rows, each with a key, a value and a time, in a Realm
 * file named by TABLE_NAME. Callers can test presence, optionally with an expiry window, read
 * values, upsert, and remove by exact key or key prefix. They can also find the oldest row holding
 * a value, and list prefixed pairs. Each method opens its own Realm from getInstance and closes it
 * on return, so results are copied or turned into plain objects first. Writes are synchronized on
 * the repository object.
 */
package com.nortazo.tamarind.repository;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.model.RealmState;
import com.google.android.gms.common.util.CollectionUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateRepository {
  public static final String TABLE_NAME = "state";

  private Context context;
  private Realm myRealm;

  /**
   * Opening and closing here applies schema version 3 and its delete-on-migration rule before any
   * other call. The configuration must match getInstance.
   */
  public StateRepository(Context context) {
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
      RealmState o = realm.where(RealmState.class).equalTo("key", key).findFirst();
      return o != null;
      }
  }

  /**
   * Returns true only for a stored key whose time plus expiration is still later than now, all in
   * milliseconds. Example: time 1000 and expiration 500 give true at now 1499 and false at now
   * 1500.
   */
  public boolean isExistsWithExpiration(final String key,long expiration) {
    try (Realm realm = getInstance()) {
      RealmState o = realm.where(RealmState.class).equalTo("key", key).findFirst();
      long now = System.currentTimeMillis();
      if (o ==null || now >= o.getTime()+expiration) {//是否过期
        return false;
      }
      return true;
      }
  }

  /**
   * Returns null when no row has this key.
   */
  public String getValueById(final String key) {
    try (Realm realm = getInstance()) {
      RealmState realmState = realm.where(RealmState.class).equalTo("key", key).findFirst();
      return realmState != null ? realmState.getValue() : null;
      }
  }

  public synchronized void delete(final String key) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          RealmState o = realm.where(RealmState.class).equalTo("key", key).findFirst();
          if (o != null) {
            o.removeFromRealm();
          }
        }
      });
      }
  }

  /**
   * Removes every row whose key starts with prefix, in one transaction. The live results are
   * copied to an array first because removing rows shrinks the RealmResults being walked.
   */
  public synchronized void deleteBeginsWith(final String prefix) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          RealmResults<RealmState> allByKvpPrefix = realm.where(RealmState.class).beginsWith("key",prefix).findAll();
          if (allByKvpPrefix != null && !allByKvpPrefix.isEmpty()) {
            RealmState[] realmStates = allByKvpPrefix.toArray(new RealmState[allByKvpPrefix.size()]);
            for (RealmState realmState : realmStates) {
              realmState.removeFromRealm();
            }
          }
        }
      });
      }
  }

  public synchronized void save(final RealmState realmState) {
    try (Realm realm = getInstance()) {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          realm.copyToRealmOrUpdate(realmState);
        }
      });
      }
  }

  /**
   * Finds the row with the earliest time whose value equals the argument, skipping the key built
   * from bookId. For example, bookId 42 excludes "READER_BOOK_ID_CACHE_42", and a null bookId
   * excludes "READER_BOOK_ID_CACHE_null". The result is a detached copy, or null when nothing
   * matches.
   */
  public RealmState getOldestByValue(final String value,Long bookId) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmState> results = realm.where(RealmState.class).equalTo("value", value).notEqualTo("key","READER_BOOK_ID_CACHE_" + bookId).findAllSorted("time", Sort.ASCENDING);
      if (CollectionUtils.isEmpty(results)) {
        return null;
      }
      return realm.copyFromRealm(results.get(0));
      }
  }

  /**
   * Collects keys with the prefix whose time is at or before the cutoff. It then deletes each
   * through delete, so every key gets its own transaction and the lock is re-entered.
   */
  public synchronized void deleteBeforeTime(String prefix,long time) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmState> results = realm.where(RealmState.class).beginsWith("key",prefix).lessThanOrEqualTo("time",time).findAll();
      List<String> keys = new ArrayList<String>();
      for (RealmState result:results) {
        String key = result.getKey(); //如果 key 的前缀是 prefix，就删除
        if (key.startsWith(prefix)) {
          keys.add(key);
        }
      }

      for (String key:keys) {
        delete(key);
      }
      }
  }

  /**
   * Returns plain maps with "key" and "value" entries, newest time first, so nothing Realm-managed
   * outlives the closed instance. An unmatched prefix yields an empty list.
   */
  public List<Map> findAllKvpByPrefix(String prefix) {
    try (Realm realm = getInstance()) {
      RealmResults<RealmState> allByKvpPrefix = realm.where(RealmState.class).beginsWith("key",prefix).findAllSorted("time", Sort.DESCENDING);
      List<Map> list = new ArrayList<>();
      for (RealmState realmState : allByKvpPrefix) {
        Map<String,String> map = new HashMap<>();
        map.put("key",realmState.getKey());
        map.put("value",realmState.getValue());
        list.add(map);
      }
      return list;
      }
  }
}
