/*
 * Mutable record with no behaviour: two ints and three strings.
 */
package com.flurry.a.a;

public final class dr {
    public int a;
    public int b;
    public String c;
    public String d;
    public String e;
}
