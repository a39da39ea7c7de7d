/*
 * Two-constant enum whose lookup a(String) delegates directly to valueOf.
 */
package com.flurry.a.a;

public enum cv {
    LEGACY, SWITCH;

    /**
     * An unknown name throws IllegalArgumentException, and a null name throws
     * NullPointerException.
     */
    public static cv a(String name) {
        return valueOf(name);
    }
}
