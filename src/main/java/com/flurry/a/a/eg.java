/*
 * Mutable record: strings, an eh, two ints, JSON objects and a string map.
 */
package com.flurry.a.a;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class eg {
    public String a;
    public eh b;
    public String c;
    public int d;
    public int e;
    public List<JSONObject> f;
    public Map<String, String> g;
}
