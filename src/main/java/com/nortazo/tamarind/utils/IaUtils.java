/*
 * Looks up the MD5 that the Internet Archive metadata API records for one file of an item,
 * returning an empty Optional on any failure.
 */
package com.nortazo.tamarind.utils;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class IaUtils {

    @SuppressWarnings("unchecked")
    public static Optional<String> getFileMd5(String itemIdentifier, String name) {
        try {
            String newURL = String.format("https://archive.org/metadata/%s/files/%s", itemIdentifier, name);
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(newURL)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            // The body bytes are decoded with the platform default charset.
            String jsonString = new String(response.body().bytes());

            Map<String, Object> rootMap =  JsonUtils.jsonToObject(jsonString, new TypeToken<Map<String, Object>>() {});
            // If the body contains the text "result" but has no result object or no md5 entry, the
            // null dereference or Optional.of(null) throws and is caught, so the method returns
            // empty.
            if (jsonString.contains("result")) {
                Map<String, String> result = (Map<String, String>) rootMap.get("result");
                return Optional.of(result.get("md5"));
            }
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
        return Optional.empty();
    }
}
