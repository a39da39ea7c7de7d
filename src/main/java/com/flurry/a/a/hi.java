/*
 * Empty abstract base extended by jb and jf; it declares no members itself.
 */
package com.flurry.a.a;

public abstract class hi {
}
