package com.google.android.exoplayer2.decoder;

import com.google.android.exoplayer2.util.Assertions;

import java.util.LinkedList;

/**
 * Base class for {@link Decoder}s that use their own decoder to decode inputs.
 *
 * @param <I> The type of buffer into which encoded input is decoded.
 * @param <O> The type of output buffer.
 * @param <E> The type of exception that could be thrown by the decoder.
 */
public abstract class SimpleDecoder<I extends DecoderInputBuffer, O extends OutputBuffer, E extends Exception>
    implements Decoder<I, O, E> {

  private final Object lock;
  private final I[] availableInputBuffers;
  private final O[] availableOutputBuffers;
  private final Thread decodeThread;

  private final LinkedList<I> queuedInputBuffers;
  private final LinkedList<O> queuedOutputBuffers;

  private I dequeuedInputBuffer;
  private int availableInputBufferCount;
  private int availableOutputBufferCount;

  private int skippedOutputBufferCount;

  private E exception;
  private boolean flushed;
  private boolean released;

  /**
   * The given arrays become the pools and are filled in place. The create methods run from this
   * base constructor, so subclass field initializers have not run yet.
   */
  protected SimpleDecoder(I[] inputBuffers, O[] outputBuffers) {
    lock = new Object();
    queuedInputBuffers = new LinkedList<I>();
    queuedOutputBuffers = new LinkedList<O>();
    availableInputBuffers = inputBuffers;
    availableInputBufferCount = inputBuffers.length;
    for (int i = 0; i < availableInputBufferCount; i++) {
      availableInputBuffers[i] = createInputBuffer();
    }
    availableOutputBuffers = outputBuffers;
    availableOutputBufferCount = outputBuffers.length;
    for (int i = 0; i < availableOutputBufferCount; i++) {
      availableOutputBuffers[i] = createOutputBuffer();
    }
    decodeThread = new Thread() {
      @Override
      public void run() {
        SimpleDecoder.this.decodeLoop();
      }
    };
    decodeThread.start();
  }

  /**
   * Sets the initial size of the input buffers that will be dequeued.
   *
   * @param size The initial size.
   */
  protected final void setInitialInputBufferSize(int size) {
    // This is valid only while every input buffer is in the pool, that is, before any dequeue or
    // after all are returned.
    Assertions.checkState(availableInputBufferCount == availableInputBuffers.length);
    for (I inputBuffer : availableInputBuffers) {
      inputBuffer.ensureSpaceForWrite(size);
    }
  }

  @Override
  public final I dequeueInputBuffer() throws E {
    synchronized (lock) {
      maybeThrowException();
      // At most one input buffer may be held by the caller at a time. An empty pool yields null.
      Assertions.checkState(dequeuedInputBuffer == null);
      dequeuedInputBuffer = availableInputBufferCount == 0 ? null
          : availableInputBuffers[--availableInputBufferCount];
      return dequeuedInputBuffer;
    }
  }

  @Override
  public final void queueInputBuffer(I inputBuffer) throws E {
    synchronized (lock) {
      maybeThrowException();
      // Only the buffer from the last dequeueInputBuffer may be queued.
      Assertions.checkArgument(inputBuffer == dequeuedInputBuffer);
      queuedInputBuffers.addLast(inputBuffer);
      maybeNotifyDecodeLoop();
      dequeuedInputBuffer = null;
    }
  }

  @Override
  public final O dequeueOutputBuffer() throws E {
    synchronized (lock) {
      maybeThrowException();
      // The caller owns the returned buffer until releaseOutputBuffer. Flush does not reclaim
      // buffers the caller holds.
      return queuedOutputBuffers.isEmpty() ? null : queuedOutputBuffers.removeFirst();
    }
  }

  protected void releaseOutputBuffer(O outputBuffer) {
    synchronized (lock) {
      recycleOutputBuffer(outputBuffer);
      // A freed output buffer may be all the decode thread was waiting for.
      maybeNotifyDecodeLoop();
    }
  }

  @Override
  public final void flush() {
    synchronized (lock) {
      // This makes the next decode call reset, and makes an output still being decoded be
      // discarded.
      flushed = true;
      skippedOutputBufferCount = 0;
      if (dequeuedInputBuffer != null) {
        recycleInputBuffer(dequeuedInputBuffer);
        dequeuedInputBuffer = null;
      }
      while (!queuedInputBuffers.isEmpty()) {
        recycleInputBuffer(queuedInputBuffers.removeFirst());
      }
      while (!queuedOutputBuffers.isEmpty()) {
        recycleOutputBuffer(queuedOutputBuffers.removeFirst());
      }
    }
  }

  @Override
  public void release() {
    synchronized (lock) {
      released = true;
      // This wakes the decode thread if it is waiting. The join then waits for any in-progress
      // decode to finish.
      lock.notify();
    }
    try {
      decodeThread.join();
    } catch (InterruptedException e) {
      // Not expected.
      Thread.currentThread().interrupt();
    }
  }

  private void maybeThrowException() throws E {
    // The exception is set only by the decode thread and never cleared, so every later call throws
    // it, even after a flush.
    if (exception != null) {
      throw exception;
    }
  }

  private void maybeNotifyDecodeLoop() {
    if (canDecode()) {
      // Notify suffices because the decode thread is the only waiter.
      lock.notify();
    }
  }

  private void decodeLoop() {
    try {
      while (decodeNextBuffer()) {
      }
    } catch (InterruptedException e) {
      throw new IllegalStateException(e); // Not expected.
    }
  }

  private boolean decodeNextBuffer() throws InterruptedException {
    I inputBuffer;
    O outputBuffer;
    boolean resetDecoder;
    synchronized (lock) {
      // The loop re-checks after every wakeup, since state may have changed before the lock was
      // reacquired.
      while (!released && !canDecode()) {
        lock.wait();
      }
      if (released) {
        return false;
      }
      inputBuffer = queuedInputBuffers.removeFirst();
      // canDecode guaranteed a free output buffer, so the count stays non-negative.
      outputBuffer = availableOutputBuffers[--availableOutputBufferCount];
      // The flag is read and cleared under the lock, so only the first decode after a flush
      // resets.
      resetDecoder = flushed;
      flushed = false;
    }

    if (inputBuffer.isEndOfStream()) {
      outputBuffer.addFlag(Buffer.FLAG_END_OF_STREAM);
    } else {
      if (inputBuffer.isDecodeOnly()) {
        outputBuffer.addFlag(Buffer.FLAG_DECODE_ONLY);
      }

      // Decode.
      exception = decode(inputBuffer, outputBuffer, resetDecoder);
      // The decode thread stops, and no further input is decoded.
      if (exception != null) {
        // Memory barrier to ensure that the decoder exception is visible from the playback thread.
        synchronized (lock) {
          return false;
        }
      }
    }

    synchronized (lock) {
      // Decoding runs outside the lock, so a flush may arrive meanwhile. The flag being set again
      // marks that case.
      if (flushed) {
        // A flush was invoked during the call to decode. The output buffer will be recycled.
        recycleOutputBuffer(outputBuffer);
      } else {
        if (outputBuffer.isDecodeOnly()) {
          // Decode-only output is counted as skipped and returned to the available buffers.
          skippedOutputBufferCount++;
          recycleOutputBuffer(outputBuffer);
        } else {
          // Queue the output buffer.
          outputBuffer.skippedOutputBufferCount = skippedOutputBufferCount;
          skippedOutputBufferCount = 0;
          queuedOutputBuffers.addLast(outputBuffer);
        }
      }
      // Recycle the input buffer.
      recycleInputBuffer(inputBuffer);
    }
    return true;
  }

  private boolean canDecode() {
    return !queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0;
  }

  private void recycleInputBuffer(I inputBuffer) {
    inputBuffer.clear();
    // The pools are stacks. Each buffer has one slot, so the count never exceeds the array length.
    availableInputBuffers[availableInputBufferCount++] = inputBuffer;
  }

  private void recycleOutputBuffer(O outputBuffer) {
    outputBuffer.clear();
    availableOutputBuffers[availableOutputBufferCount++] = outputBuffer;
  }

  /**
   * Creates a new input buffer.
   */
  protected abstract I createInputBuffer();

  /**
   * Creates a new output buffer.
   */
  protected abstract O createOutputBuffer();

  /**
   * Decodes the {@code inputBuffer} and stores any decoded output in {@code outputBuffer}.
   *
   * @param inputBuffer The buffer to decode.
   * @param outputBuffer The output buffer.
   * @param reset {@code true} if the decoder should be reset before decoding this input buffer.
   * @return {@code null} if decoding was successful. Otherwise an exception that should be thrown
   *     from {@link #dequeueInputBuffer()}.
   */
  protected abstract E decode(I inputBuffer, O outputBuffer, boolean reset);

}
