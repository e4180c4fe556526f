/*
 * Buffers interleaved 16-bit PCM and reads it back at a speed ratio. writeSamples appends and
 * grows the array as needed. getPendingSamples says how many output frames fillSamples can produce
 * now. fillSamples interpolates those frames, then shifts the unconsumed input to the front and
 * keeps the fractional read position. The other fields are state flags and stream properties
 * (sample rate, channel count, timestamp) that callers set and read.
 */
package com.dalnolin.mediakit.compose;

import java.util.Arrays;

/**
 * PCM FIFO between a decoder (AudioFeeder) and an encoder (AudioEncoder). Samples are 16-bit,
 * interleaved in channelCount channels; counts called frames or samples here are per channel.
 * The output is resampled by linear interpolation at the speed ratio: at 2.0 every second input
 * frame comes out, at 0.5 each one comes out twice. Used from one thread.
 */
public class AudioConfig {
    public int sampleRate;
    public int channelCount;
    public float speed = 1f;
    public short[] buffer = new short[8192];
    /** Shorts held in buffer. */
    public int size;
    /** Read position in input frames; its fraction drives the interpolation. */
    public double readPos;
    public boolean endOfStream;
    public boolean flushed;
    public boolean ready;
    public long ptsUs;

    public AudioConfig(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void writeSamples(short[] samples, int frames) {
        int count = frames * channelCount;
        if (size + count > buffer.length) {
            // Grows to at least double. Example: 8000 shorts held plus 400 more exceed 8192, so
            // the array becomes 16384 long.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + count));
        }
        System.arraycopy(samples, 0, buffer, size, count);
        size += count;
        flushed = false;
    }

    /**
     * Output frames ready to read. The last input frame is held back for interpolation until
     * flush.
     */
    public int getPendingSamples() {
        // Example: 10 input frames, not flushed, readPos 2.5 and speed 2 give frames 9, and
        // ceil(6.5 / 2) gives 4 output frames.
        int frames = size / channelCount - (flushed ? 0 : 1);
        return frames > readPos ? (int) Math.ceil((frames - readPos) / speed) : 0;
    }

    public void fillSamples(short[] out, int frames) {
        int inputFrames = size / channelCount;
        for (int i = 0; i < frames; i++) {
            int index = (int) readPos;
            double fraction = readPos - index;
            for (int c = 0; c < channelCount; c++) {
                int s0 = index < inputFrames ? buffer[index * channelCount + c] : 0;
                // At the last input frame s1 repeats s0, so the tail is held instead of being
                // blended toward zero.
                int s1 = index + 1 < inputFrames ? buffer[(index + 1) * channelCount + c] : s0;
                // Example: s0 100, s1 200 and fraction 0.25 give 125.
                out[i * channelCount + c] = (short) (s0 + (s1 - s0) * fraction);
            }
            readPos += speed;
        }
        // Only whole frames are dropped. Example: readPos 5.5 drops frames 0 to 4 and leaves 0.5,
        // so the next read still blends old frames 5 and 6.
        int consumed = Math.min((int) readPos, inputFrames);
        System.arraycopy(buffer, consumed * channelCount, buffer, 0, size - consumed * channelCount);
        size -= consumed * channelCount;
        readPos -= consumed;
    }

    /** Makes the held-back last frame readable: no more input follows it for now. */
    public void flush() {
        flushed = true;
    }

    public void setEndOfStream(boolean endOfStream) {
        this.endOfStream = endOfStream;
    }

    /** True once the input has ended (the encoder then queues end of stream when drained). */
    public boolean hasInput() {
        return endOfStream;
    }

    /** True once the input has ended: the sink takes no more samples. */
    public boolean isDone() {
        return endOfStream;
    }

    public void notifyReady(boolean ready) {
        this.ready = ready;
    }

    public void setPtsUs(long ptsUs) {
        this.ptsUs = ptsUs;
    }

    public void setSpeedRatio(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
