/*
 * Reads three Remote Config values and hands them to callers as a plain string, a map from app
 * version to filter flag, and a generic map. A static block runs init when the class loads. It
 * blocks until the fetch-and-activate and initialization tasks finish, and it only logs failures,
 * so the shared static field can remain null. Each getter re-runs init when that field is null.
 * Any exception, including a JSON parse failure, is logged and wrapped in IMaintenanceException.
 */
package com.nortazo.tamarind.service.impl;

import android.util.Log;

import com.nortazo.tamarind.exception.IMaintenanceException;
import com.nortazo.tamarind.model.FilterCopyrightCondition;
import com.nortazo.tamarind.service.IFirebaseConfigService;
import com.nortazo.tamarind.utils.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseConfigServiceImpl implements IFirebaseConfigService {

    public static final String MAX_AD_CONTENT_RATING = "max_ad_content_rating";
    public static final String FILTER_COPYRIGHT_CONDITION = "filter_copyright_condition";
    public static final String COMMON_CONFIG = "common_config";
    /**
     * A fetch gives up after 5 seconds, and a fetch within 10 seconds of the last successful one
     * is answered from the local cache instead of the server.
     */
    public static final int FETCH_TIMEOUT_IN_SECONDS = 5;
    public static final int MINIMUM_FETCH_INTERVAL_IN_SECONDS = 10;

    /**
     * Shared by every instance and set only by init; the getters take null to mean init should run
     * again.
     */
    public static FirebaseRemoteConfig firebaseRemoteConfig;

    static {
        init();
    }

    private static void init(){
        try {
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(MINIMUM_FETCH_INTERVAL_IN_SECONDS)
                    .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            Task<Boolean> fetchAndActivateTask = firebaseRemoteConfig.fetchAndActivate();
            // Tasks.await blocks the calling thread and throws if called on the main thread. If
            // the class is first loaded there, the exception is logged and the getters read
            // whatever values are active at the time.
            Tasks.await(fetchAndActivateTask);
            Task<Void> initializedTask = firebaseRemoteConfig.ensureInitialized();
            Tasks.await(initializedTask);
        }catch (Exception e){
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public String getMaxAdContentRating() throws IMaintenanceException {
        try {
            // The field is null only when getInstance itself failed, so init is retried on each
            // such call until it succeeds.
            if(firebaseRemoteConfig == null)
                init();
            return firebaseRemoteConfig.getString(MAX_AD_CONTENT_RATING);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }

    @Override
    public Map<String, Boolean> getFilterCopyrightCondition() throws IMaintenanceException {
        try {
            if(firebaseRemoteConfig == null)
                init();
            // A parse error, or a null list reaching the for-each below, ends up as an exception
            // that is wrapped below.
            List<FilterCopyrightCondition> pairs = JsonUtils.jsonToObject(firebaseRemoteConfig.getString(FILTER_COPYRIGHT_CONDITION), new TypeToken<List<FilterCopyrightCondition>>(){});
            Map<String, Boolean> result = new HashMap<>();
            for(FilterCopyrightCondition pair : pairs)
                result.put(pair.getAppVersion(), pair.isFilterEnable());
            return result;
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }

    @Override
    public Map<String, Object> getCommonConfig() throws IMaintenanceException {
        try {
            if(firebaseRemoteConfig == null)
                init();
            return JsonUtils.jsonToObject(firebaseRemoteConfig.getString(COMMON_CONFIG), new TypeToken<Map<String, Object>>(){});
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }
}
