/*
 * Converts org.json trees into plain Java maps and lists through recursion between toMap and
 * unwrap, keeping key order through LinkedHashMap.
 */
package com.tapsdk.tapad.internal.network.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonUtil {

    private JsonUtil() {
    }

    /** Nested objects and arrays become maps and lists; JSON null becomes null. */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        // A null object yields an empty map, not null.
        if (json == null) return map;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, unwrap(json.opt(key)));
        }
        return map;
    }

    private static Object unwrap(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            // Array elements recurse too, so nested arrays become nested lists.
            for (int i = 0; i < array.length(); i++) list.add(unwrap(array.opt(i)));
            return list;
        }
        // The JSONObject.NULL sentinel becomes Java null; strings, numbers and booleans pass
        // through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
