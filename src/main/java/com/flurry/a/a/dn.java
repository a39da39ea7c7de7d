/*
 * Mutable record with no behaviour: public scalars, a dr, two string lists, and a map from strings
 * to dv.
 */
package com.flurry.a.a;

import java.util.List;
import java.util.Map;

public final class dn {
    public int a;
    public String b;
    public String c;
    public dr d;
    public Map<String, dv> e;
    public String f;
    public int g;
    public long h;
    public List<String> i;
    public List<String> j;
}
