/*
 * Mutable record with no behaviour: an eb, a string, three longs, three ints.
 */
package com.flurry.a.a;

public final class ea {
    public eb a;
    public String b;
    public long c;
    public long d;
    public long e;
    public int f;
    public int g;
    public int h;
}
