/*
 * hi subtype holding one ef and a map from string keys to ef lists.
 */
package com.flurry.a.a;

import java.util.List;
import java.util.Map;

public final class jf extends hi {
    public final ef a;
    public final Map<String, List<ef>> b;

    public jf(ef condition, Map<String, List<ef>> cases) {
        a = condition;
        b = cases;
    }
}
