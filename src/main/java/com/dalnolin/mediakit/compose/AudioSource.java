/*
 * Runs the audio side of an export as a non-blocking pump. prepare starts the AAC encoder and
 * registers the audio track with the muxer. setSegments builds and starts the decoder over the
 * segments. process is then called repeatedly, and each call moves data one stage along. finished
 * becomes true when the encoder emits end of stream, when mute is chosen, or on release; it stops
 * both process and the drain loop. getPosition reports the decoder's timeline position for
 * progress.
 */
package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.IOException;
import java.util.List;

/**
 * The audio track of an export: TrackDecoder decodes the segments' audio (silence where a segment
 * has none) into an AudioConfig, AudioEncoder feeds it to an AAC encoder, and the encoded samples
 * go to the muxer shared with the video encoder.
 */
public class AudioSource {
    private static final String TAG = "AudioSource";

    public final Context context;
    public final Logger logger;
    public MediaMuxerWrapper2 muxer;
    public MediaFormat format;
    public AudioConfig audioConfig;
    public MediaCodec codec;
    public AudioEncoder encoderSink;
    public TrackDecoder decoder;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public volatile boolean finished;

    public AudioSource(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Starts the encoder and tells the muxer to wait for the audio track. With mute the export
     * gets no audio track.
     */
    public void prepare(MediaMuxerWrapper2 muxer, float speed, boolean mute) {
        this.muxer = muxer;
        if (mute) {
            // With mute the source is done at once, so setSegments and process do nothing and the
            // muxer is never told to expect audio.
            finished = true;
            return;
        }
        format = MediaUtils.createAudioFormat();
        audioConfig = new AudioConfig(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        audioConfig.setSpeedRatio(speed);
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            // Callers see an unchecked IllegalStateException instead of the checked IOException.
            throw new IllegalStateException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        encoderSink = new AudioEncoder(audioConfig);
        encoderSink.setCodec(codec);
        muxer.expectTrack(TrackType.AUDIO);
    }

    public void setSegments(List<ExportConfig> segments) {
        if (finished) {
            return;
        }
        decoder = new TrackDecoder(context, segments, format, audioConfig);
        decoder.prepareTrack();
        decoder.startCodec();
        logger.info(TAG, "Audio of " + segments.size() + " segment(s) to " + format);
    }

    /**
     * One step of the pipeline, never blocking: encoder output to the muxer, decoder output to
     * the PCM sink, PCM to the encoder, samples to the decoder.
     */
    public void process() {
        if (finished || decoder == null) {
            return;
        }
        // Draining the encoder first frees its output buffers before more PCM is queued into it.
        drainEncoder();
        while (!finished && decoder.readOutput(0) == 1) {
            // format changes: read again
        }
        // Every stage uses a timeout of 0, so a codec with no free buffer ends its loop instead of
        // stalling process.
        while (encoderSink.queueInput(0)) {
            // queue all pending PCM
        }
        while (decoder.feedInput(0) != 0) {
            // feed all available samples
        }
    }

    private void drainEncoder() {
        int index;
        while (!finished && (index = CodecBuffers.dequeueOutputBuffer(codec, bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The encoder's output format is known only once its first output arrives, so the
                // muxer receives it here.
                muxer.setOutputFormat(TrackType.AUDIO, codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec-config buffers hold the format data already carried by the output format,
                // so they are not written as samples.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    muxer.writeSampleData(TrackType.AUDIO, CodecBuffers.getOutputBuffer(codec, index), bufferInfo);
                }
                CodecBuffers.releaseOutputBuffer(codec, index, false);
                // Taken from the buffer just released, so the loop condition stops right after end
                // of stream.
                finished = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /** Position on the export timeline in µs. */
    public long getPosition() {
        // Zero before setSegments and after release.
        return decoder != null ? decoder.getTimeUs() : 0;
    }

    public void release() {
        // Ends the export's audio loop, which otherwise spins on after a failed export.
        finished = true;
        if (decoder != null) {
            decoder.releaseCodec();
            decoder = null;
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
