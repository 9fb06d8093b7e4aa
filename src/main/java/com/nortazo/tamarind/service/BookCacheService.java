/*
 * Caches lists as JSON in the StateRepository key-value store and reads them back as a Page.
 * Callers supply the keys; BookCacheKey builds the favourite-book ones. Saves run on a new thread,
 * while loads and clears run on the calling thread. A load only returns data younger than its
 * time-to-live, which defaults to Const.TWO_DAY.
 */
package com.nortazo.tamarind.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.tamarind.Const;
import com.nortazo.tamarind.model.Page;
import com.nortazo.tamarind.model.RealmState;
import com.nortazo.tamarind.repository.StateRepository;
import com.nortazo.tamarind.utils.AppUtils;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class BookCacheService {
    private static final BookCacheService INSTANCE = new BookCacheService();

    public static BookCacheService getInstance() {
        return INSTANCE;
    }

    public <T> Page<T> loadCacheData(Context context, String key, long ttl, TypeToken<List<T>> typeToken) {
        try {
            if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
                return null;
            }
            StateRepository repository = new StateRepository(context.getApplicationContext());
            if (repository.isExistsWithExpiration(key, ttl)) {
                String value = repository.getValueById(key);
                List<T> rows = JsonUtils.jsonToObject(value, typeToken);
                Page<T> searchResult = new Page<>(rows, 1, Const.PAGE_SIZE_10, 0L);
                if (CollectionUtils.isEmpty(searchResult.getRows())) {
                    return null;
                }
                return searchResult;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
        return null;
    }

    public <T> Page<T> loadCacheData(Context context, String key, TypeToken<List<T>> typeToken) {
        return loadCacheData(context, key, Const.TWO_DAY, typeToken);
    }

    /**
     * Returns before the write finishes, so an immediate loadCacheData for the same key can still
     * miss. Save errors are only logged.
     */
    public <T> void saveCacheData(Context context, String key, List<T> searchResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository repository = new StateRepository(context.getApplicationContext());
                    repository.save(new RealmState(key, JsonUtils.objectToJson(searchResult)));
                } catch (Exception e) {
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Deletes every entry whose key starts with the given one, so a search prefix also removes the
     * matching count keys.
     */
    public void clearCacheData(Context context, String key) {
        try {
            StateRepository repository = new StateRepository(context.getApplicationContext());
            // delete both data and data count for search records
            repository.deleteBeginsWith(key);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
