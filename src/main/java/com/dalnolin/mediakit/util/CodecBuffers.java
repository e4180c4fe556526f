package com.dalnolin.mediakit.util;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * MediaCodec buffer calls in one place.
 */
public final class CodecBuffers {
    private CodecBuffers() {
    }

    public static int dequeueInputBuffer(MediaCodec codec, long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public static int dequeueOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        return codec.getInputBuffer(index);
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        return codec.getOutputBuffer(index);
    }

    public static void queueInputBuffer(MediaCodec codec, int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public static void releaseOutputBuffer(MediaCodec codec, int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }
}
