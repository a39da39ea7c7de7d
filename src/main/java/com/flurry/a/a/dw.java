/*
 * Mutable record with no behaviour: one string and three ints.
 */
package com.flurry.a.a;

public final class dw {
    public String a;
    public int b;
    public int c;
    public int d;
}
