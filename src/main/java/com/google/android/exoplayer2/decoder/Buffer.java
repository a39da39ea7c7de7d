/*
 * Keeps one int of flag bits for subclasses. addFlag ORs bits in, the is-methods test one bit
 * each, and clear zeroes every bit.
 */
package com.google.android.exoplayer2.decoder;

/**
 * Base class for buffers with flags.
 */
public abstract class Buffer {

  public static final int FLAG_END_OF_STREAM = 4;
  /**
   * Integer.MIN_VALUE has only the top bit set, so it never overlaps the value 4.
   */
  public static final int FLAG_DECODE_ONLY = Integer.MIN_VALUE;

  private int flags;

  public void clear() {
    flags = 0;
  }

  public final boolean isEndOfStream() {
    return (flags & FLAG_END_OF_STREAM) != 0;
  }

  public final boolean isDecodeOnly() {
    return (flags & FLAG_DECODE_ONLY) != 0;
  }

  public final void addFlag(int flag) {
    flags |= flag;
  }

}
