/*
 * hi subtype whose only state is one final ef set at construction.
 */
package com.flurry.a.a;

public final class jb extends hi {
    public final ef a;

    public jb(ef action) {
        a = action;
    }
}
