/*
 * Enum with the single constant BANNER and no other members.
 */
package com.flurry.a.a;

public enum du {
    BANNER
}
