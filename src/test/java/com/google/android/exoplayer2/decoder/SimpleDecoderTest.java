/*
 * Tests SimpleDecoder through a small subclass whose decode reads one int from each input, runs on
 * the decoder's own thread and records that thread and the reset argument. The subclass's queue
 * and next helpers poll for a free input buffer or a ready output every 5 ms for up to 5 s, and
 * fail the test if none appears. The tests cover decode order and threading, decode-only skipping
 * and end of stream, flush, error propagation, and the rule that only the most recently dequeued
 * input buffer may be queued. Each test ends with release.
 */
package com.google.android.exoplayer2.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimpleDecoderTest {

    /**
     * Output buffer that carries back what decode saw: the decoded int, the thread that ran decode
     * and the reset argument.
     */
    static final class Out extends OutputBuffer {
        int value;
        Thread thread;
        boolean reset;
    }

    /**
     * Pool sizes come from the constructor. decodeCount counts decode calls; an end-of-stream
     * input is not counted, as the first test's count of 6 after seven inputs shows.
     */
    static final class TestDecoder extends SimpleDecoder<DecoderInputBuffer, Out, Exception> {
        int decodeCount;

        TestDecoder(int inputs, int outputs) {
            super(new DecoderInputBuffer[inputs], new Out[outputs]);
            // Four bytes give each input buffer room for the single int that queue writes and
            // decode reads.
            setInitialInputBufferSize(4);
        }

        @Override
        protected DecoderInputBuffer createInputBuffer() {
            return new DecoderInputBuffer();
        }

        @Override
        protected Out createOutputBuffer() {
            return new Out();
        }

        @Override
        protected Exception decode(DecoderInputBuffer in, Out out, boolean reset) {
            decodeCount++;
            // Reads at absolute index 0, so the position left by queue's relative putInt does not
            // matter.
            out.value = in.data.getInt(0);
            out.thread = Thread.currentThread();
            out.reset = reset;
            // A negative value makes decode return an exception, which the error test expects to
            // see thrown from dequeueOutputBuffer.
            return out.value < 0 ? new Exception("bad input") : null;
        }

        /**
         * No input buffer is free while every one is queued or being decoded, so this polls before
         * writing the value and flags and queueing the buffer.
         */
        void queue(int value, int flags) throws Exception {
            DecoderInputBuffer in;
            long end = System.currentTimeMillis() + 5000;
            while ((in = dequeueInputBuffer()) == null) {
                // The assertTrue turns a stalled decoder into a failure after about five seconds
                // instead of an endless loop.
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
            in.data.putInt(value);
            in.addFlag(flags);
            queueInputBuffer(in);
        }

        Out next() throws Exception {
            Out out;
            long end = System.currentTimeMillis() + 5000;
            while ((out = dequeueOutputBuffer()) == null) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
            return out;
        }
    }

    @Test
    public void decodesInOrderOnItsThreadSkipsDecodeOnlyAndEnds() throws Exception {
        // Two input and two output buffers; each output is released before the next input is
        // queued.
        TestDecoder decoder = new TestDecoder(2, 2);
        Thread thread = null;
        for (int i = 1; i <= 3; i++) {
            decoder.queue(i, 0);
            Out out = decoder.next();
            assertEquals(i, out.value);
            // Decode must run off the test thread, and every later output must name the same
            // thread as the first.
            assertNotSame(Thread.currentThread(), out.thread);
            if (thread != null) {
                assertSame(thread, out.thread);
            }
            thread = out.thread;
            // Releasing returns the buffer to the pool; holding outputs would eventually leave
            // decode nowhere to write.
            decoder.releaseOutputBuffer(out);
        }
        // Inputs 4 and 5 are decoded but their outputs are dropped, so the output for 6 reports
        // skippedOutputBufferCount 2.
        decoder.queue(4, Buffer.FLAG_DECODE_ONLY);
        decoder.queue(5, Buffer.FLAG_DECODE_ONLY);
        decoder.queue(6, 0);
        Out out = decoder.next();
        assertEquals(6, out.value);
        assertEquals(2, out.skippedOutputBufferCount);
        decoder.releaseOutputBuffer(out);

        // The end-of-stream input gives an end-of-stream output without a decode call, so the
        // count stays at 6, one per input 1 to 6.
        decoder.queue(7, Buffer.FLAG_END_OF_STREAM);
        out = decoder.next();
        assertTrue(out.isEndOfStream());
        assertEquals(6, decoder.decodeCount);

        // After release the decode thread has ended.
        decoder.release();
        assertFalse(thread.isAlive());
    }

    @Test
    public void flushDropsQueuedInputAndResets() throws Exception {
        // Three input buffers but a single output buffer, so holding that output stalls decoding.
        TestDecoder decoder = new TestDecoder(3, 1);
        decoder.queue(1, 0);
        Out held = decoder.next();
        assertFalse(held.reset);
        // With the only output buffer held, these stay queued until the flush drops them.
        decoder.queue(2, 0);
        decoder.queue(3, 0);
        // flush drops inputs 2 and 3 undecoded and makes the next decode receive reset true;
        // releasing the held output after the flush is still accepted.
        decoder.flush();
        decoder.releaseOutputBuffer(held);
        decoder.queue(4, 0);
        Out out = decoder.next();
        assertEquals(4, out.value);
        assertTrue(out.reset);
        // Two decodes: input 1 and input 4.
        assertEquals(2, decoder.decodeCount);
        decoder.release();
    }

    @Test
    public void decodeErrorIsThrownFromNextCall() throws Exception {
        TestDecoder decoder = new TestDecoder(2, 2);
        decoder.queue(-1, 0);
        // Polls dequeueOutputBuffer for up to 5 s; the decode error for -1 is expected to be
        // thrown from one of these calls. fail throws AssertionError, an Error rather than an
        // Exception, so the catch below does not swallow it.
        long end = System.currentTimeMillis() + 5000;
        try {
            while (System.currentTimeMillis() < end) {
                decoder.dequeueOutputBuffer();
                Thread.sleep(5);
            }
            fail();
        } catch (Exception e) {
            assertEquals("bad input", e.getMessage());
        }
        decoder.release();
    }

    @Test
    public void onlyTheLastDequeuedBufferMayBeQueued() throws Exception {
        TestDecoder decoder = new TestDecoder(2, 2);
        DecoderInputBuffer in = decoder.dequeueInputBuffer();
        try {
            // A second dequeue before the first buffer is queued throws IllegalStateException.
            decoder.dequeueInputBuffer();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // A buffer that did not come from the decoder is refused with
            // IllegalArgumentException, and so is queueing the same buffer a second time.
            decoder.queueInputBuffer(new DecoderInputBuffer());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        in.data.putInt(1);
        decoder.queueInputBuffer(in);
        try {
            decoder.queueInputBuffer(in);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        decoder.release();
    }
}
