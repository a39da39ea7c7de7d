package com.google.android.exoplayer2.decoder;

/**
 * A media decoder.
 *
 * @param <I> The type of buffer input to the decoder.
 * @param <O> The type of buffer output from the decoder.
 * @param <E> The type of exception thrown from the decoder.
 */
public interface Decoder<I, O, E extends Exception> {

  I dequeueInputBuffer() throws E;

  void queueInputBuffer(I inputBuffer) throws E;

  O dequeueOutputBuffer() throws E;

  void flush();

  void release();

}
