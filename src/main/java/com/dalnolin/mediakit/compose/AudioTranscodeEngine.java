/*
 * Re-encodes the audio track of a source URI into a new MPEG-4 file, or encodes generated silence
 * for the source duration when the source has no audio. prepareFile opens the muxer and encoder,
 * initExtractor picks the mode, configureDecoder wraps the decoder in an AudioFeeder, and runLoop
 * repeats stepPipeline until the encoder reports end of stream or cancel() is called. Each step
 * drains the encoder into the muxer, passes decoded PCM or silence to the feeder, calls queueInput
 * on the AudioEncoder and feeds compressed samples to the decoder. All of these steps share one
 * bufferInfo and the stage flags.
 */
package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The pump methods return 0 when nothing could be done now, 1 after a format or buffer change so
 * the caller repeats the call, and 2 after one buffer was handled.
 */
public class AudioTranscodeEngine extends Exporter {
    public MediaExtractor extractor;
    public final Context context;
    public MediaMuxerWrapper2 muxerWrapper;
    public MediaFormat encoderFormat, audioFormat;
    public final Uri sourceUri;
    public int trackIndex;
    public MediaCodec encoder, decoder;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public final Logger logger;
    public AudioEncoder encoderSink;
    public AudioFeeder pcmSource;
    public AudioConfig audioConfig;
    public volatile boolean cancelled;
    public ProgressListener progressListener;
    /**
     * outputDone is set when the encoder emits end of stream and ends runLoop; inputDone and
     * sinkDone stop the decoder input and output stages once each has seen its end.
     */
    public boolean inputDone, sinkDone, outputDone;
    public long durationUs, presentationTimeUs;
    public boolean synthesize = false;
    public int bytesPerSecond = 0;
    public long totalSamples = 0, sampleCount = 0;

    public AudioTranscodeEngine(Context context, Uri sourceUri, Logger logger) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.logger = logger;
    }

    /**
     * On a decoder format change, the feeder's resampling is set from the decoder's actual output
     * format to the encoder format. Each data buffer's index goes to the feeder before the buffer
     * is released back to the decoder, and end of stream sends -1 instead.
     */
    public int pumpSink(long timeoutUs) {
        if (synthesize)
            return feedSilence();
        if (sinkDone)
            return 0;
        int decoderIndex = CodecBuffers.dequeueOutputBuffer(decoder, bufferInfo, timeoutUs);
        if (decoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            pcmSource.configureResample(decoder.getOutputFormat(), encoderFormat, 1);
            return 1;
        } else if (decoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return 1;
        } else if (decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            bufferInfo.size = 0;
            CodecBuffers.releaseOutputBuffer(decoder, decoderIndex, false);
            sinkDone = true;
            pcmSource.onOutputBuffer(-1);
        } else {
            pcmSource.onOutputBuffer(decoderIndex);
            CodecBuffers.releaseOutputBuffer(decoder, decoderIndex, false);
        }
        return 2;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * audioConfig must be set before this call, since the AudioEncoder is built from it; a codec
     * creation IOException is rethrown unchecked.
     */
    public void configureEncoder(MediaFormat format) {
        try {
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        encoderSink = new AudioEncoder(audioConfig);
        encoderSink.setCodec(encoder);
    }

    @Override
    public void prepareFile(Uri targetUri, String finalPath) throws IOException {

        ParcelFileDescriptor pfd = null;
        // A null finalPath on Android O and later writes through a content resolver descriptor
        // opened in "rwt" mode, which truncates the target; otherwise an existing file at
        // finalPath is deleted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && finalPath == null) {
            pfd = context.getContentResolver().openFileDescriptor(targetUri, "rwt");
            MediaMuxer mediaMuxer = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.muxerWrapper = new MediaMuxerWrapper2(mediaMuxer, logger);
        } else {
            File videoFile = new File(finalPath);
            if (videoFile.exists())
                videoFile.delete();
            MediaMuxer mediaMuxer = new MediaMuxer(finalPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.muxerWrapper = new MediaMuxerWrapper2(mediaMuxer, logger);
        }

        // audioConfig must exist before configureEncoder, and initExtractor must set synthesize,
        // trackIndex and durationUs before configureDecoder reads them.
        encoderFormat = MediaUtils.createAudioFormat();
        this.audioConfig = new AudioConfig(encoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), encoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        configureEncoder(encoderFormat);
        initExtractor();
        configureDecoder();
        runLoop();
        // The loop is over: the codecs and the extractor are released before the file is closed.
        encoder.release();
        decoder.release();
        extractor.release();
        muxerWrapper.release();
        if (pfd != null)
            pfd.close();
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The muxer is started on the encoder's format change, which comes before the first data
     * buffer. The end-of-stream buffer is zeroed and codec config is released unwritten, so only
     * samples with data reach the muxer.
     */
    public int drainEncoder(long timeoutUs) {
        if (outputDone)
            return 0;
        int encoderStatus = CodecBuffers.dequeueOutputBuffer(encoder, bufferInfo, timeoutUs);
        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            muxerWrapper.setOutputFormat(TrackType.AUDIO, encoder.getOutputFormat());
            muxerWrapper.start();
            return 1;
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return 1;
        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputDone = true;
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            CodecBuffers.releaseOutputBuffer(encoder, encoderStatus, false);
            return 1;
        }
        if (bufferInfo.size > 0) {
            muxerWrapper.writeSampleData(TrackType.AUDIO, CodecBuffers.getOutputBuffer(encoder, encoderStatus), bufferInfo);
            presentationTimeUs = bufferInfo.presentationTimeUs;
        }
        CodecBuffers.releaseOutputBuffer(encoder, encoderStatus, false);
        return 2;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each call requests one chunk and adds 1024 to sampleCount until totalSamples is reached,
     * then sends -1. Since 1024 % 3 is 1, the argument cycles 1, 2, 3: sampleCount 0, 1024, 2048,
     * 3072 gives 1, 2, 3, 1.
     */
    public int feedSilence() {
        if (sinkDone)
            return 0;
        if (sampleCount >= totalSamples) {
            sinkDone = true;
            pcmSource.onInputBuffer(-1);
        } else {
            pcmSource.configureResample(audioFormat, encoderFormat, 1);
            int variability = (int) ((sampleCount) % 3);
            pcmSource.onInputBuffer(1 + variability);
            sampleCount += 1024;
        }
        return 2;
    }

    /**
     * Returns 0 in silence mode, when no decoder input buffer is free, or when the next sample
     * belongs to another track; the end of the samples queues one empty end-of-stream buffer.
     */
    public int feedDecoder(long timeoutUs) {
        if (inputDone || synthesize)
            return 0;
        int index = extractor.getSampleTrackIndex();
        if (index >= 0 && index != trackIndex)
            return 0;
        int decoderIndex = CodecBuffers.dequeueInputBuffer(decoder, timeoutUs);
        if (decoderIndex < 0)
            return 0;
        if (index < 0) {
            extractor.unselectTrack(trackIndex);
            inputDone = true;
            CodecBuffers.queueInputBuffer(decoder, decoderIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }
        ByteBuffer decoderInputBuffer = CodecBuffers.getInputBuffer(decoder, decoderIndex);
        int size = extractor.readSampleData(decoderInputBuffer, 0);
        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        CodecBuffers.queueInputBuffer(decoder, decoderIndex, 0, size, extractor.getSampleTime(), isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return 2;
    }

    public long getPresentationTimeUs() {
        return presentationTimeUs;
    }

    public boolean isOutputDone() {
        return outputDone;
    }

    /**
     * A non-positive duration is reported once as -1; otherwise every tenth step reports the last
     * written timestamp over the duration, capped at 1.0. A step with no work sleeps 10 ms.
     */
    public void runLoop() {
        long counter = 0;
        if (durationUs <= 0 && progressListener != null)
            progressListener.onProgress(-1);
        while (!isCancelled() && !isOutputDone()) {
            boolean stepped = stepPipeline();
            counter++;
            if (durationUs > 0 && (counter % 10) == 0) {
                double progress = isOutputDone() ? 1.0 : Math.min(1.0, (double) getPresentationTimeUs() / durationUs);
                if (progressListener != null)
                    progressListener.onProgress(progress);
            }
            if (!stepped) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }

            }
        }
    }

    public void configureDecoder() {
        if (!synthesize) {
            audioFormat = extractor.getTrackFormat(trackIndex);
            bytesPerSecond = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            totalSamples = 0;
        } else {
            // Without an audio track, silence is generated for the source duration.
            audioFormat = MediaUtils.createAudioFormat();
            bytesPerSecond = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Example: a 2,000,000 microsecond source with a 44100 Hz stereo format gives
            // 2,000,000 * 88200 / 1,000,000 = 176400, which feedSilence covers in 173 chunks of
            // 1024.
            totalSamples = durationUs * bytesPerSecond / 1000000L;
            sampleCount = 0;
        }
        try {
            decoder = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(audioFormat, null, null, 0);
            decoder.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pcmSource = new AudioFeeder(audioConfig);
        pcmSource.setCodec(decoder);
    }

    /**
     * The reported duration is multiplied by 1000 into microseconds; with audio present, the audio
     * track is selected and the extractor seeks to its start.
     */
    public final void initExtractor() throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(context, sourceUri, null);

        synthesize = !MediaUtils.hasAudio(context, sourceUri);
        durationUs = MediaUtils.getDuration(context, sourceUri) * 1000L;

        if (!synthesize) {
            trackIndex = MediaUtils.findAudioTrack(extractor);
            extractor.selectTrack(trackIndex);
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    /**
     * Stages run from the output end back to the input: the encoder is drained, one decoder output
     * is taken (repeated only on status 1), PCM is queued into the encoder, then compressed
     * samples go into the decoder. Returns whether any stage did work, which runLoop uses to
     * decide whether to sleep.
     */
    public boolean stepPipeline() {
        boolean busy = false;
        int status;
        while (drainEncoder(0) != 0) {
            busy = true;
        }
        while (!pcmSource.isDone()) {
            status = pumpSink(0);
            if (status != 0)
                busy = true;
            if (status != 1)
                break;
        }
        while (encoderSink.queueInput(0)) {
            busy = true;
        }
        while (feedDecoder(0) != 0) {
            busy = true;
        }

        return busy;
    }


}
