package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

/**
 * Holds input for a decoder.
 */
public class DecoderInputBuffer extends Buffer {

  public ByteBuffer data;

  /**
   * Ensures the data buffer can take {@code length} more bytes after its position, keeping what it
   * holds.
   */
  public void ensureSpaceForWrite(int length) {
    if (data == null) {
      data = ByteBuffer.allocate(length);
      return;
    }
    int required = data.position() + length;
    if (data.capacity() < required) {
      ByteBuffer newData = ByteBuffer.allocate(required);
      data.flip();
      newData.put(data);
      data = newData;
    }
  }

  @Override
  public void clear() {
    super.clear();
    if (data != null) {
      data.clear();
    }
  }

}
