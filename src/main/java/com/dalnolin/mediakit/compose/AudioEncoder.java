package com.dalnolin.mediakit.compose;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * Pulls PCM from an AudioConfig sink into an encoder MediaCodec in chunks of at most 1024 shorts.
 * Each chunk is stamped with a running timestamp.
 */
public class AudioEncoder {
    public MediaCodec codec;
    public AudioConfig sink;
    public long ptsUs = 0;
    public boolean feeding = true;

    public AudioEncoder(AudioConfig sink) {
        this.sink = sink;
    }

    /**
     * samples counts shorts across all channels. 1024 at 44100 Hz stereo is 1024 / 88200 s, about
     * 11609 µs.
     */
    public long samplesToUs(long samples, int rate, int channels) {
        return (long)(samples * 1f * 1000000f / (rate * 1f * channels));
    }

    public void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    /**
     * Queue pending samples from the sink into the encoder
     *
     * @param codecTimeoutUs - dequeue timeout for correct buffer
     * @return true if a buffer of samples was queued
     */
    public boolean queueInput(long codecTimeoutUs) {
        // Nothing is queued after end of stream or when nothing is pending. Without input while
        // slowed down, a partial chunk under 1024 shorts also waits.
        if (!feeding || (!sink.hasInput() && sink.getPendingSamples() == 0) ||
                        (!sink.hasInput() && sink.getSpeed() < 1f && sink.getPendingSamples() > 0 &&
                         sink.getPendingSamples() * sink.getChannelCount() < 1024)) {
            sink.notifyReady(false);
            return false;
        }
        int inputBufIndex = codec.dequeueInputBuffer(codecTimeoutUs);
        if (inputBufIndex < 0) return false;
        if (sink.getSpeed() < 1) {
            return feedResampled(inputBufIndex);
        } else {
            return feedFromSource(inputBufIndex);
        }
    }

    /**
     * If available, feed encoder data in chunks of up to 1024 samples
     *
     * @param bufferIndex - encoder input buffer
     * @return true if a buffer of samples was queued
     */
    public final boolean feedFromSource(int bufferIndex) {
        int samples = sink.getPendingSamples() * sink.getChannelCount();
        if (samples > 0) {
            // a max of 1024 samples (and a minimum of 8)
            return feedPcm(Math.max(Math.min(samples, 1024), 8), bufferIndex);
        } else if (sink.hasInput() && samples == 0) {
            return queueEndOfStream(bufferIndex);
        }
        return false;
    }

    /**
     * Send PCM data to encoder
     *
     * @param bufferSize  - size of sample buffer
     * @param bufferIndex - encoder input buffer
     * @return true if a buffer of samples was queued
     */
    public final boolean feedPcm(int bufferSize, int bufferIndex) {
        // Length is in shorts. fillSamples receives frames, which is length divided by channels.
        short[] audioOut = new short[bufferSize];
        sink.fillSamples(audioOut, audioOut.length / sink.getChannelCount());
        return queueSamples(audioOut, bufferIndex);
    }

    /**
     * Send PCM data to encoder, or the end of stream if there is none
     *
     * @param inputChunk  - PCM samples
     * @param bufferIndex - encoder input buffer
     * @return true if a buffer of samples was queued
     */
    public final boolean queueSamples(short[] inputChunk, int bufferIndex) {
        if (inputChunk != null) {
            ShortBuffer inputBuffer = codec.getInputBuffer(bufferIndex).asShortBuffer();
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(inputChunk);
            // The timestamp advances before queueing, so the first buffer carries its own
            // duration, not 0.
            ptsUs += samplesToUs(inputChunk.length, sink.getSampleRate(), sink.getChannelCount());
            // Size is in bytes, two per 16-bit sample.
            codec.queueInputBuffer(bufferIndex, 0,
                            inputChunk.length * 2,
                            ptsUs, 0);
            sink.setPtsUs(ptsUs);
            return true;
        } else {
            // End of stream is an empty buffer. It returns false like an unqueued call.
            codec.queueInputBuffer(bufferIndex, 0, 0,
                        0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        return false;
    }

    public final boolean queueEndOfStream(int bufferIndex) {
        // Clearing feeding makes queueInput refuse all later calls.
        feeding = false;
        return queueSamples(null, bufferIndex);
    }

    /**
     * If available, feed encoder data in chunks of up to 1024 samples while slowed down
     *
     * @param bufferIndex - encoder input buffer
     * @return true if a buffer of samples was queued
     */
    public final boolean feedResampled(int bufferIndex) {
        int samples = sink.getPendingSamples() * sink.getChannelCount();
        if (samples > 0) {
            // a max of 1K samples (and a minimum of 8)
            return feedPcm(Math.max(Math.min(samples, 1024), 8),
                    bufferIndex);
        } else if (sink.hasInput() && samples == 0) {
            return queueEndOfStream(bufferIndex);
        }
        return false;
    }
};
