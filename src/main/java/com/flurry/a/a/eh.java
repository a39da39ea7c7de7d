/*
 * Enum with the single constant IMAGE and no other members.
 */
package com.flurry.a.a;

public enum eh {
    IMAGE
}
