/*
 * Enum with the single constant ADSPACE and no other members.
 */
package com.flurry.a.a;

public enum eb {
    ADSPACE
}
