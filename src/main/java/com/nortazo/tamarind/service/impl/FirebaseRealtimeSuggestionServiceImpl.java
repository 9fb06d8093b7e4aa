/*
 * Returns keyword suggestions whose text field starts with the typed query. They come from the
 * node for the given keyword type in the Realtime Database. The lookup is skipped when the cached
 * setting disables the realtime database. Failures are logged, and the list built so far is
 * returned, so it can be partial. One instance is created lazily and keeps the first URL.
 */
package com.nortazo.tamarind.service.impl;

import android.util.Log;

import com.nortazo.tamarind.model.KeywordSuggestion;
import com.nortazo.tamarind.model.KeywordTypeEnum;
import com.nortazo.tamarind.service.ConfigCacheService;
import com.nortazo.tamarind.service.IFirebaseRealtimeSuggestionService;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FirebaseRealtimeSuggestionServiceImpl implements IFirebaseRealtimeSuggestionService {

    /**
     * Created on first getInstance call; later URLs are ignored.
     */
    private static IFirebaseRealtimeSuggestionService INSTANCE = null;

    public static final String TEXT = "text";

    private String dbUrl;

    public static IFirebaseRealtimeSuggestionService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseRealtimeSuggestionServiceImpl serviceImpl = new FirebaseRealtimeSuggestionServiceImpl();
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
    public List<KeywordSuggestion> search(String query, KeywordTypeEnum keywordType, int limit) {
        List<KeywordSuggestion> result = new LinkedList<>();
        try {
            if(!ConfigCacheService.getSettingEnableRealtimeDb())
                return result;
            // A prefix range on text. The upper bound adds a very high code point, so every string
            // that begins with the query falls inside it. Query "har" matches "harbor" and
            // "harvest" but not "hat", and limitToFirst caps how many come back.
            Task<DataSnapshot> getTask = getDatabaseReference().child(keywordType.name()).orderByChild(TEXT)
                    .startAt(query).endAt(query + "\uf8ff").limitToFirst(limit).get();
            DataSnapshot queryResult = Tasks.await(getTask);
            if(queryResult.exists()){
                for(DataSnapshot childDataSnapshot : queryResult.getChildren()){
                    // A child that is not a map throws here and stops the loop. Suggestions
                    // already added stay in the returned list.
                    Map<String, Object> rawResult = (Map<String, Object>)childDataSnapshot.getValue();
                    KeywordSuggestion keywordSuggestion = JsonUtils.mapToObject(rawResult, KeywordSuggestion.class);
                    result.add(keywordSuggestion);
                }
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return result;
    }
}
