/*
 * Immutable holder for a single string, set once by the constructor.
 */
package com.flurry.a.a;

public class au {
    public final String a;

    public au(String name) {
        a = name;
    }
}
