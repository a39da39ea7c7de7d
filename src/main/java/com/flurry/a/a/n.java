/*
 * Single-constant enum; STREAM_ONLY carries the int 3 in its field d.
 */
package com.flurry.a.a;

public enum n {
    STREAM_ONLY(3);

    public final int d;

    n(int value) {
        d = value;
    }
}
