/*
 * Immutable six-value record. The constructor stores its arguments in order into a through f.
 * Those fields are final, so they cannot change after construction.
 */
package com.flurry.a.a;

public final class ep {
    public final int a;
    public final long b;
    public final int c;
    public final boolean d;
    public final boolean e;
    public final int f;

    public ep(int viewType, long durationMillis, int viewPercentage, boolean consecutive, boolean audio,
            int format) {
        a = viewType;
        b = durationMillis;
        c = viewPercentage;
        d = consecutive;
        e = audio;
        f = format;
    }
}
