package com.dalnolin.mediakit.compose;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.CodecBuffers;

import java.io.IOException;

/**
 * Manages the MediaCodec encoder for video output.
 * Provides lifecycle operations and output draining/muxing.
 */
public class VideoEncoder {

    public MediaCodec codec;
    public Surface inputSurface;
    public MediaMuxerWrapper2 muxer;
    public MediaFormat outputFormat;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public long lastPtsUs;
    public boolean outputEnded;
    public boolean started;

    public VideoEncoder(MediaMuxerWrapper2 muxer, Logger logger) {
        this.muxer = muxer;
        // The shared muxer must not start on the audio format alone.
        muxer.expectTrack(TrackType.VIDEO);
    }

    /**
     * Configure the encoder with the given format.
     */
    public void configure(MediaFormat format) {
        // Each call creates a new codec, so a previous one must be released first, as
        // VideoExporter.start does. The input surface has to be created between configure and
        // start.
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            codec = MediaCodec.createEncoderByType(mime);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
    }

    /**
     * Get the encoder input surface (for wiring to the compositor).
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Start the encoder.
     */
    public void start() {
        // A second call does nothing. release clears started, so a codec from a later configure
        // can be started.
        if (!started) {
            codec.start();
            started = true;
        }
    }

    /**
     * Signal end-of-stream.
     */
    public void signalEndOfStream() {
        if (codec != null) {
            // Only allowed with surface input, which configure always creates.
            codec.signalEndOfInputStream();
        }
    }

    /**
     * Drain encoder output, mux video data.
     *
     * @return 0 if nothing was drained, 1 for a status change or config buffer, 2 for a written buffer
     */
    public int drainOutput() {
        if (outputEnded) return 0;

        int bufferIndex = CodecBuffers.dequeueOutputBuffer(codec, bufferInfo, 0);
        if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // deprecated, ignored
        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outputFormat != null) {
                throw new RuntimeException("Video output format changed twice.");
            }
            outputFormat = codec.getOutputFormat();
            muxer.setOutputFormat(TrackType.VIDEO, outputFormat);
            muxer.start();
        } else if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        } else {
            if (outputFormat == null) {
                throw new RuntimeException("Could not determine actual output format.");
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEnded = true;
                // Size 0 keeps the end-of-stream buffer out of the muxer, while it is still
                // released and counted.
                bufferInfo.set(0, 0, 0, bufferInfo.flags);
            }

            // Config data is not written here; the muxer takes it from the output format.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                CodecBuffers.releaseOutputBuffer(codec, bufferIndex, false);
                return 1;
            }

            if (bufferInfo.size > 0) {
                muxer.writeSampleData(TrackType.VIDEO, CodecBuffers.getOutputBuffer(codec, bufferIndex), bufferInfo);
                // A pts of 0 does not overwrite lastPtsUs, so the emptied end-of-stream buffer
                // cannot reset reported progress.
                if (bufferInfo.presentationTimeUs != 0) {
                    lastPtsUs = bufferInfo.presentationTimeUs;
                }
            }
            CodecBuffers.releaseOutputBuffer(codec, bufferIndex, false);
            return 2;
        }
        return 1;
    }

    /**
     * Get the last presentation timestamp written.
     */
    public long getLastPts() {
        return lastPtsUs;
    }

    /**
     * Check if the encoder output has reached end of stream.
     */
    public boolean isOutputEnded() {
        return outputEnded;
    }

    /**
     * Release encoder resources.
     */
    public void release() {
        if (codec != null) {
            if (started) {
                codec.stop();
            }
            codec.release();
            started = false;
            codec = null;
        }
    }
}
