package com.flurry.a.a;

import java.util.HashMap;
import java.util.Map;

public final class cj {
    // Splits "x=1&y=2" into its pairs; values are kept as written so macros in them survive.
    public static Map<String, String> d(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int i = pair.indexOf('=');
            params.put(i == -1 ? pair : pair.substring(0, i), i == -1 ? "" : pair.substring(i + 1));
        }
        return params;
    }
}
