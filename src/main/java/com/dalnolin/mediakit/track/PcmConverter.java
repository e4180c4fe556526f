package com.dalnolin.mediakit.track;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 16-bit PCM helpers for TrackProcessor. Inputs are read without being consumed; outputs are new
 * buffers in native order, ready to read.
 */
final class PcmConverter {
    private PcmConverter() {
    }

    private static ShortBuffer shorts(ByteBuffer buffer) {
        return buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    /** Averages each stereo pair into one sample. */
    static ByteBuffer toMono(ByteBuffer stereo) {
        ShortBuffer in = shorts(stereo);
        ByteBuffer out = ByteBuffer.allocate(in.remaining() / 2 * 2).order(ByteOrder.nativeOrder());
        while (in.remaining() >= 2) {
            out.putShort((short) ((in.get() + in.get()) / 2));
        }
        out.flip();
        return out;
    }

    /** Linear resampling of mono samples from one rate to another. */
    static ByteBuffer resample(ByteBuffer mono, int fromRate, int toRate) {
        ShortBuffer in = shorts(mono);
        int count = in.remaining();
        int outCount = (int) ((long) count * toRate / fromRate);
        ByteBuffer out = ByteBuffer.allocate(outCount * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < outCount; i++) {
            double pos = (double) i * fromRate / toRate;
            int index = (int) pos;
            int s0 = in.get(Math.min(index, count - 1)), s1 = in.get(Math.min(index + 1, count - 1));
            out.putShort((short) (s0 + (s1 - s0) * (pos - index)));
        }
        out.flip();
        return out;
    }

    /** Multiplies each sample by factor, clipped to the 16-bit range. Only 2 bytes per sample. */
    static ByteBuffer scale(ByteBuffer samples, int bytesPerSample, float factor) {
        ShortBuffer in = shorts(samples);
        ByteBuffer out = ByteBuffer.allocate(in.remaining() * bytesPerSample).order(ByteOrder.nativeOrder());
        while (in.hasRemaining()) {
            out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, in.get() * factor)));
        }
        out.flip();
        return out;
    }
}
