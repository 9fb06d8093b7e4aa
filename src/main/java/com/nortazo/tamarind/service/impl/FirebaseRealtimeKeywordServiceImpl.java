/*
 * Records user search keywords in the Realtime Database, under one node per keyword type, and
 * reads back the most-searched and the newest ones. Search counts and times are stored as negative
 * numbers, so an ascending orderByChild with limitToFirst returns the largest counts and the
 * latest times first. Every database operation first checks a cached setting and does nothing when
 * the realtime database is disabled. Each blocks on Tasks.await and logs failures instead of
 * rethrowing them. The single instance is created lazily by getInstance and keeps the first URL
 * passed in.
 */
package com.nortazo.tamarind.service.impl;

import android.util.Log;

import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.UserKeyword;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.IFirebaseRealtimeKeywordService;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FirebaseRealtimeKeywordServiceImpl implements IFirebaseRealtimeKeywordService {

    public static final String SEARCH_COUNT = "search_count";
    public static final String TIME = "time";

    /**
     * Created on first getInstance call; later calls return it unchanged even when given a
     * different URL.
     */
    private static IFirebaseRealtimeKeywordService INSTANCE = null;

    private String dbUrl;

    public static IFirebaseRealtimeKeywordService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseRealtimeKeywordServiceImpl serviceImpl = new FirebaseRealtimeKeywordServiceImpl();
            serviceImpl.setDbUrl(dbUrl);
            INSTANCE = serviceImpl;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private DatabaseReference getDatabaseReference(){
        return FirebaseDatabase.getInstance(this.dbUrl).getReference();
    }

    @Override
    public Page<UserKeyword> searchMostStar(KeywordTypeEnum keywordType, int limit) {
        // Created before the try, so a disabled setting or any failure returns a page whose rows
        // were never set.
        Page<UserKeyword> page = new Page<>(0, limit);
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return page;
            // Sorting is ascending on search_count, and save keeps counts negative. A keyword
            // searched five times holds -5 and comes before one searched twice (-2), so
            // limitToFirst keeps the most searched.
            Task<DataSnapshot> getTask = getDatabaseReference().child(keywordType.name()).orderByChild(SEARCH_COUNT).limitToFirst(limit).get();
            DataSnapshot result = Tasks.await(getTask);
            List<UserKeyword> list = new LinkedList<>();
            // Children iterate in query order, and the LinkedList preserves it.
            if(result.exists()){
                for(DataSnapshot childDataSnapshot : result.getChildren()){
                    // A child whose value is not a map throws here, which skips setRows, so the
                    // page comes back with no rows at all.
                    UserKeyword userKeyword = JsonUtils.mapToObject((Map<String, Object>) childDataSnapshot.getValue(), UserKeyword.class);
                    list.add(userKeyword);
                }
            }
            page.setRows(list);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return page;
    }

    @Override
    public Page<UserKeyword> searchNewest(KeywordTypeEnum keywordType, int limit) {
        Page<UserKeyword> page = new Page<>(0, limit);
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return page;
            // Times are stored as negative milliseconds, so the latest save has the smallest value
            // and sorts first.
            Task<DataSnapshot> getTask = getDatabaseReference().child(keywordType.name()).orderByChild(TIME).limitToFirst(limit).get();
            DataSnapshot result = Tasks.await(getTask);
            List<UserKeyword> list = new LinkedList<>();
            if(result.exists()){
                for(DataSnapshot childDataSnapshot : result.getChildren()){
                    UserKeyword userKeyword = JsonUtils.mapToObject((Map<String, Object>) childDataSnapshot.getValue(), UserKeyword.class);
                    list.add(userKeyword);
                }
            }
            page.setRows(list);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return page;
    }

    @Override
    public void save(String query, KeywordTypeEnum keywordType) {
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return;
            // Hashing the type together with the query maps repeated searches of the same text and
            // type to one node, so they update it instead of adding new ones.
            String id = DataUtils.MD5Hash(keywordType + "_" + query);
            UserKeyword userKeyword = new UserKeyword();
            userKeyword.setId(id);
            userKeyword.setName(query);
            userKeyword.setType(keywordType);
            // A save at 2000 ms stores -2000, which sorts ahead of an earlier save at 1000 ms
            // (-1000).
            userKeyword.setTime(System.currentTimeMillis() * -1);
            // A new keyword starts at -1, meaning one search.
            userKeyword.setSearchCount(-1L);
            final DatabaseReference dbRef = getDatabaseReference().child(keywordType.name()).child(id);
            Task<DataSnapshot> getTask = dbRef.get();
            DataSnapshot result = Tasks.await(getTask);
            // An existing node has its count and time updated. A missing node is written in full
            // from the UserKeyword built above.
            if(result.exists()){
                Map<String, Object> updateMap = new HashMap<>();
                // The increment is applied on the server, so decrements from different clients add
                // up: -1 becomes -2 on the second search.
                updateMap.put(SEARCH_COUNT, ServerValue.increment(-1L));
                updateMap.put(TIME, System.currentTimeMillis() * -1);
                Task<Void> updateTask = dbRef.updateChildren(updateMap);
                Tasks.await(updateTask);
            }else {
                Task<Void> updateChildrenTask = dbRef.updateChildren(JsonUtils.objectToMap(userKeyword));
                Tasks.await(updateChildrenTask);
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
