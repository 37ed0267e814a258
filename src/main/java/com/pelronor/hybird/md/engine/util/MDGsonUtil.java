package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared Gson and the map conversions of the bridge's JSON parameters.
 */
public class MDGsonUtil {
    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }

    /**
     * Top-level members of a JSON object, every value as a String: primitives as their text,
     * objects and arrays as their JSON text, JSON null as null. Empty text or a non-object gives
     * an empty map.
     */
    public static HashMap<String, String> jsonToMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        if (MDTextUtil.isEmpty(json)) {
            return map;
        }
        // Malformed JSON throws from here and is not caught.
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            return map;
        }
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) root).entrySet()) {
            JsonElement value = entry.getValue();
            // {"a":1,"b":{"c":true},"d":null} gives a="1", b="{\"c\":true}" and d=null.
            map.put(entry.getKey(), value.isJsonNull() ? null
                    : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }

    public static String mapToJson(Map<String, ?> map) {
        return GSON.toJson(map);
    }
}
