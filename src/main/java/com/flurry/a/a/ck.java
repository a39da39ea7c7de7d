/*
 * Static helpers that copy org.json containers into plain Java collections. Each one makes a new
 * collection and leaves its input unchanged. Array elements that are not objects become null
 * entries in the object list. The string list and the string map render each value with optString.
 */
package com.flurry.a.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ck {
    /**
     * Each index maps to one list slot, so a non-object element becomes null and the list length
     * always equals the array length.
     */
    public static List<JSONObject> a(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    public static List<String> b(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * The result is a HashMap, so the object's key order is not kept.
     */
    public static Map<String, String> a(JSONObject object) {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }
}
