/*
 * Mutable record pairing a string with a list of hi values.
 */
package com.flurry.a.a;

import java.util.List;

public final class dv {
    public String a;
    public List<hi> b;
}
