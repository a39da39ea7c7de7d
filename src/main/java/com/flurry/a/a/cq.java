/*
 * Immutable holder for a single string, set once by the constructor.
 */
package com.flurry.a.a;

public final class cq {
    public final String a;

    public cq(String url) {
        a = url;
    }
}
