/*
 * Event type whose constructor hands au a fixed tick event name.
 */
package com.flurry.a.a;

public final class ff extends au {

    public ff () {
        super("com.flurry.android.sdk.TickEvent");
    }
}
