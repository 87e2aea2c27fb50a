/*
 * Ring buffer of 16-bit samples in which head marks the oldest sample and size the number held.
 * Writers overwrite the oldest data, and readers take fixed-size blocks.
 */
package com.cysavia.main.android;

import java.util.Arrays;

/**
 * Thread-safe bounded PCM queue that keeps only the newest samples.
 */
final class VoicePcmQueue {
    private final short[] samples;
    private int head;
    private int size;

    VoicePcmQueue(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity");
        samples = new short[capacity];
    }

    synchronized void clear() {
        Arrays.fill(samples, (short) 0);
        head = 0;
        size = 0;
    }

    synchronized void offer(short[] values, int offset, int count) {
        if (values == null || offset < 0 || count < 0 || offset > values.length - count) {
            throw new IllegalArgumentException("PCM range");
        }
        // A batch at least as large as the buffer keeps only its last capacity samples: with
        // capacity 4 and 6 values, offset moves by 2 and values 2 to 5 are stored.
        if (count >= samples.length) {
            offset += count - samples.length;
            count = samples.length;
            head = 0;
            size = 0;
        }
        int drop = Math.max(0, size + count - samples.length);
        head = (head + drop) % samples.length;
        size -= drop;
        for (int index = 0; index < count; ++index) {
            samples[(head + size + index) % samples.length] = values[offset + index];
        }
        size += count;
    }

    synchronized int read(short[] output, int count) {
        if (output == null || count < 0 || count > output.length) {
            throw new IllegalArgumentException("PCM range");
        }
        // Reads are all-or-nothing: with fewer than count samples queued it returns 0 and consumes
        // nothing. Slots that are read are zeroed.
        if (size < count) return 0;
        for (int index = 0; index < count; ++index) {
            output[index] = samples[head];
            samples[head] = 0;
            head = (head + 1) % samples.length;
        }
        size -= count;
        return count;
    }
}
