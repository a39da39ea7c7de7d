package com.google.android.exoplayer2.decoder;

/**
 * Output buffer decoded by a {@link Decoder}.
 */
public abstract class OutputBuffer extends Buffer {

  /**
   * The number of buffers immediately prior to this one that were skipped in the decoder.
   */
  public int skippedOutputBufferCount;

}
