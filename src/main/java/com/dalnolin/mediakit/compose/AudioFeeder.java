package com.dalnolin.mediakit.compose;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Forwards 16-bit PCM to an AudioConfig sink from three sources: a decoder output buffer, a plain
 * ByteBuffer, or generated silence. It also signals end of stream to the sink.
 */
public class AudioFeeder {
    public MediaCodec codec;
    public AudioConfig sink;

    public AudioFeeder(AudioConfig sink) {
        this.sink = sink;
    }

    public void finish() {
        sink.flush();
        sink.setEndOfStream(true);
    }

    /**
     * Pass the decoded samples of a decoder output buffer to the sink
     *
     * @param bufferIndex - decoder output buffer, or -1 to end the stream
     */
    public void onOutputBuffer(int bufferIndex) {
        if (bufferIndex == -1) {
            sink.flush();
            sink.setEndOfStream(true);
        } else {
            ByteBuffer data = codec.getOutputBuffer(bufferIndex);
            processSamples(data.asShortBuffer());
            sink.notifyReady(true);
        }
    }

    public void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    /**
     * Configure resampling (e.g. 48kHz to 44.1kHz)
     *
     * @param srcFormat - source audio format
     * @param dstFormat - desired (export) audio format
     * @param speed     - track speed (speed up / down)
     */
    public void configureResample(MediaFormat srcFormat, MediaFormat dstFormat, float speed) {
        sink.setSampleRate(dstFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        sink.setChannelCount(dstFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // Ratio of source to destination throughput, measured as channels times rate. Stereo 48000
        // to stereo 44100 gives 96000 / 88200, about 1.088; the sink speed is the track speed times this.
        // The 1f makes the division float, not integer.
        float ratio = srcFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) *
                        srcFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * 1f /
                        (dstFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) *
                        dstFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        sink.setSpeedRatio(speed * ratio);
    }

    /**
     * Send decoded PCM samples to audio engine
     *
     * @param data - a buffer containing PCM samples
     */
    public void writeBuffer(ByteBuffer data) {
        processSamples(data.asShortBuffer());
        sink.notifyReady(true);
    }

    /**
     * Copy the samples into an array, rewind the buffer and write them to the sink
     *
     * @param data - audio sample buffer
     */
    public final void processSamples(ShortBuffer data) {
        // Copies the whole capacity as shorts. The frame count passed to the sink is shorts
        // divided by channels, so 1024 shorts in stereo is 512 frames.
        int max = data.capacity();
        short[] values = new short[max];
        data.get(values);
        ((Buffer) data).rewind();
        sink.writeSamples(values, max / sink.getChannelCount());
    }

    /**
     * Write a block of 1024 silent samples to the sink
     *
     * @param bufferIndex - -1 to end the stream instead
     */
    public void onInputBuffer(int bufferIndex) {
        if (bufferIndex == -1) {
            sink.flush();
            sink.setEndOfStream(true);
        } else {
            // A freshly allocated buffer is all zeros, so this writes 1024 shorts of silence. The
            // index is only compared with -1.
            ShortBuffer data = ShortBuffer.allocate(1024);
            processSamples(data);
            sink.notifyReady(true);
        }
    }

    public boolean isDone() {
        return sink.isDone();
    }
}
