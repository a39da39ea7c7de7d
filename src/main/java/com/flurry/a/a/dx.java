/*
 * Mutable record whose only field is a single dw.
 */
package com.flurry.a.a;

public final class dx {
    public dw a;
}
