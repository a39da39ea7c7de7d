/*
 * Mutable record with no behaviour: an int, five strings, and an eg list.
 */
package com.flurry.a.a;

import java.util.List;

public final class ee {
    public int a;
    public String b;
    public String c;
    public String d;
    public String e;
    public List<eg> f;
    public String g;
}
