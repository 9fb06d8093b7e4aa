/*
 * Converts between objects, JSON text and untyped maps with Gson, using the shared GSON instance
 * for some steps and a fresh Gson for others.
 */
package com.nortazo.tamarind.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class JsonUtils {
    public static final Gson GSON = new Gson();

    /**
     * Serializes the map to JSON text and parses that text into tclass, so map keys must match the
     * target's field names.
     */
    public static <T> T mapToObject(Map<String, Object> map, Class<T> tclass) {
        Gson gson = new Gson();
        return gson.fromJson(GSON.toJson(map), tclass);
    }

    @SuppressWarnings("unchecked")
    public static <T> T jsonToObject(String content, TypeToken<T> targetType) {
        Gson gson = new Gson();
        return (T) gson.fromJson(content, targetType.getType());
    }

    public static String objectToJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> objectToMap(Object object) {
        String json = GSON.toJson(object);

        Gson gson = new Gson();
        // Gson parses untyped JSON into a map with nested maps and lists, and turns JSON numbers
        // into Double, so an int field comes back as, say, 3.0.
        return (Map<String, Object>) gson.fromJson(json, Map.class);
    }
}
