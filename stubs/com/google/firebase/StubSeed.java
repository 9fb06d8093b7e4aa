/*
 * Helper shared by the Firebase stand-ins (Firestore, Realtime Database, Remote Config; the real services
 * are not served here): the seed they load at first start. The system property tamarind.seed names a JSON
 * file of this form:
 *   {"firestore": {"<collection>": {"<docId>": {..fields..}}}, "database": {...tree...},
 *    "remoteConfig": {"key": "value"}}
 * API: StubSeed.section(name) returns that section as a Gson JsonObject, or null when there is no seed
 * file or no such section. StubSeed.plain(element) turns JSON into plain Java values: Map (LinkedHashMap),
 * List, String, Boolean, Long (numbers written without fraction or exponent), Double, or null.
 * StubSeed.readJson and writeJson load and store the JSON file in which a stand-in keeps its data.
 */
package com.google.firebase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubSeed {
    private StubSeed() {
    }

    public static JsonObject section(String name) {
        String path = System.getProperty("tamarind.seed");
        if (path == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            JsonElement section = JsonParser.parseReader(reader).getAsJsonObject().get(name);
            return section == null ? null : section.getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The JSON file in which a stand-in keeps its data, or null while there is none. */
    public static JsonElement readJson(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a stand-in's data as that JSON file, making its folder where needed. */
    public static void writeJson(File file, Object data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object plain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(plain(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        String text = primitive.getAsString();
        if (primitive.isString()) {
            return text;
        }
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
    }
}
