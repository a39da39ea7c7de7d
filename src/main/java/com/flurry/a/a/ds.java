/*
 * Mutable record with no behaviour, filled and read elsewhere. It holds scalars, flags, and a
 * string map. It also has a du, an ei and an ee, plus lists of dn, ea and ep records.
 */
package com.flurry.a.a;

import java.util.List;
import java.util.Map;

public final class ds {
    public du a;
    public String b;
    public String c;
    public long d;
    public String e;
    public List<dn> f;
    public List<ea> g;
    public int h;
    public String i;
    public long j;
    public String k;
    public long l;
    public long m;
    public long n;
    public int o;
    public List<ep> p;
    public boolean q;
    public long r;
    public int s;
    public boolean t;
    public boolean u;
    public boolean v;
    public boolean w;
    public Map<String, String> x;
    public ei y;
    public ee z;
    public int A;
    public int B;
    public int C;
}
