/*
 * Enum with the single constant PORTRAIT and no other members.
 */
package com.flurry.a.a;

public enum ei {
    PORTRAIT
}
