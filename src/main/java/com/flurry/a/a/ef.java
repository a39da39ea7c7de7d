/*
 * Pairs a cq with a string map; static a wraps a string in a new cq.
 */
package com.flurry.a.a;

import java.util.Map;

public final class ef {
    public final cq a;
    public final Map<String, String> b;

    public ef(cq template, Map<String, String> params) {
        a = template;
        b = params;
    }

    public static cq a(String url) {
        return new cq(url);
    }
}
