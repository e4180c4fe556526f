/*
 * Moves compressed audio samples from a MediaExtractor into a MediaCodec decoder. Each decoded
 * buffer passes through PcmConverter, which down-mixes multichannel audio, resamples it to 44100
 * Hz and applies the clip's volume, before it goes to a ProcessorListener. step drains pending
 * output first, then feeds input, using zero timeouts. runToEnd repeats step until output ends or
 * cancel is called. inputDone, outputDone, writtenBytes and the shared bufferInfo carry state
 * between calls, and release frees the extractor and codec.
 */
package com.dalnolin.mediakit.track;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;

import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes one clip's audio track and passes the processed PCM to the listener. Call openSource,
 * then startCodec, then step or runToEnd. A clip volume of 0 or below skips decoding and emits
 * silence.
 */
public class TrackProcessor {

    public final Context context;
    public final Clip clip;
    /**
     * Set in openSource to MediaUtils.getDuration times 1000. It bounds seekTo, and on the silence
     * path it sets how much writeSilence emits.
     */
    public long durationUs;
    public boolean inputDone, outputDone;
    public MediaCodec codec;
    public MediaExtractor extractor;
    public MediaFormat format;
    /**
     * Sample rate times channel count from format. It stays 0 until startCodec runs.
     */
    public int bytesPerSecond = 0;
    /**
     * On the silence path totalBytes is the target and writtenBytes grows by 1024 per writeSilence
     * call. On the decoder path totalBytes is 0 and neither value is read.
     */
    public long totalBytes = 0;
    public long writtenBytes = 0;
    public int trackIndex;
    /**
     * A single BufferInfo is reused for every dequeue and every silence sample, and convertBuffer
     * rewrites its size in place. A listener that keeps this reference past onSample will see it
     * change on the next sample.
     */
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public ProcessorListener listener;
    /**
     * Declared volatile so that a cancel from another thread is seen by the runToEnd loop.
     */
    public volatile boolean cancelled;

    public TrackProcessor(Context context, Clip clip) {
        this.context = context;
        this.clip = clip;
    }

    /**
     * Returns 1 when the codec only reported a buffer or format change, so step drains again.
     * Returns 2 after consuming a buffer, whether a sample or end of stream. Returns 0 when
     * finished or when nothing was ready within timeoutUs.
     */
    public final int drainDecoder(long timeoutUs) {
        if (outputDone) return 0;

        // Silence path does not read from the decoder
        if (clip.getVolume() <= 0) {
            return writeSilence();
        }

        // Decoder path
        int status = CodecBuffers.dequeueOutputBuffer(codec, bufferInfo, timeoutUs);

        if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return 1;
        }

        // Any other status is treated as an output buffer index, which is released whether or not
        // it carried data.
        if (status != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // The end-of-stream buffer is zeroed and never reaches onSample. onFinished fires
                // once, because outputDone makes every later drain or silence call return 0.
                bufferInfo.size = 0;
                outputDone = true;
                if (listener != null) {
                    listener.onFinished(clip, this);
                }
            } else if (bufferInfo.size > 0) {
                if (listener != null) {
                    Pair<ByteBuffer, MediaCodec.BufferInfo> result = convertBuffer(CodecBuffers.getOutputBuffer(codec, status), bufferInfo);

                    listener.onSample(clip, this, result.first, result.second);
                }
            }
            CodecBuffers.releaseOutputBuffer(codec, status, false);
            return 2;
        }
        return 0;
    }

    /**
     * Runs up to three stages, each taking the previous stage's output: down-mix when the track
     * has more than one channel, resample when its rate is not 44100, and scale. For example, a
     * stereo 48000 Hz sample with startTime 0, endTime -1 and volume 0.5 is down-mixed, resampled
     * and halved. At volume 1.0 the scale stage is skipped and the resampled buffer is returned.
     * The passed bufferInfo is updated in place.
     */
    public final Pair<ByteBuffer, MediaCodec.BufferInfo> convertBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer mono = null;
        if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 1) {
            mono = PcmConverter.toMono(buffer);
            bufferInfo.set(0, buffer.remaining() / 2, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }

        ByteBuffer resampled = null;
        if (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != 44100) {
            resampled = PcmConverter.resample(mono != null ? mono : buffer, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), 44100);
            bufferInfo.set(0, resampled.remaining(), bufferInfo.presentationTimeUs, bufferInfo.flags);
        }

        ByteBuffer scaledBuffer = null;
        // Samples before startTime, or after endTime when endTime is not -1, are still delivered
        // but scaled by 0.
        if (bufferInfo.presentationTimeUs < clip.getStartTime() ||
                (bufferInfo.presentationTimeUs > clip.getEndTime() &&
                        clip.getEndTime() != -1)) {
            scaledBuffer = PcmConverter.scale(resampled != null ? resampled : mono != null ? mono : buffer, 2, 0.0F);
        } else {
            if (clip.getVolume() != 1.0) {
                scaledBuffer = PcmConverter.scale(resampled != null ? resampled : mono != null ? mono : buffer, 2, clip.getVolume());
            }
        }

        return Pair.create(scaledBuffer != null ? scaledBuffer : resampled != null ? resampled : mono != null ? mono : buffer, bufferInfo);
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void setListener(ProcessorListener listener) {
        this.listener = listener;
    }

    /**
     * Each call either emits one zero-filled 2048-byte buffer, run through convertBuffer like
     * decoded output, or finishes once writtenBytes reaches totalBytes. It returns 2 in both
     * cases. For example, with totalBytes 176400, 172 calls leave writtenBytes at 176128, the
     * 173rd call takes it to 177152, and the 174th call fires onFinished.
     */
    public int writeSilence() {
        if (outputDone) return 0;

        if (writtenBytes >= totalBytes) {
            outputDone = true;
            if (listener != null) {
                listener.onFinished(clip, this);
            }
        } else {
            writtenBytes += 1024;
            if (listener != null) {
                ByteBuffer buffer = ByteBuffer.allocate(2048);
                // writtenBytes and bytesPerSecond count shorts: at 88200 per second, writtenBytes
                // 1024 gives a time of 11609 µs. startCodec must run first, since a
                // bytesPerSecond of 0 makes this division throw.
                bufferInfo.set(0, buffer.remaining(), writtenBytes * 1000000 / bytesPerSecond, 0);
                Pair<ByteBuffer, MediaCodec.BufferInfo> result = convertBuffer(buffer, bufferInfo);
                listener.onSample(clip, this, result.first, result.second);
            }
        }
        return 2;
    }

    /**
     * Returns 2 after queuing one sample and 0 otherwise. step's loop therefore stops when input
     * is done, the codec has no free input buffer, or the extractor's next sample belongs to
     * another track.
     */
    public final int feedInput(long timeoutUs) {
        if (inputDone || clip.getVolume() <= 0) return 0;

        int sampleTrackIndex = extractor.getSampleTrackIndex();
        if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) return 0;

        int inputBufIndex = CodecBuffers.dequeueInputBuffer(codec, timeoutUs);
        if (inputBufIndex < 0) return 0;

        // A negative index means the extractor has no more samples. An empty buffer flagged
        // end-of-stream is queued, so the decoder later emits the end-of-stream output that
        // drainDecoder turns into onFinished.
        if (sampleTrackIndex < 0) {
            extractor.unselectTrack(trackIndex);
            inputDone = true;
            CodecBuffers.queueInputBuffer(codec, inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }

        int size = extractor.readSampleData(CodecBuffers.getInputBuffer(codec, inputBufIndex), 0);
        // The sync flag becomes BUFFER_FLAG_KEY_FRAME, and the sample time becomes the
        // presentation time that convertBuffer later compares against the clip bounds.
        boolean isKey = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        CodecBuffers.queueInputBuffer(codec, inputBufIndex, 0, size, extractor.getSampleTime(), isKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return 2;
    }

    /**
     * Clamps the time to the range 0 to durationUs and lands on the closest sync sample, so
     * decoding may resume slightly before or after the requested time. Does nothing when there is
     * no extractor, as on the silence path or after release.
     */
    public void seekTo(long time) {
        if (extractor != null) {
            extractor.seekTo(Math.min(Math.max(0, time), durationUs), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
    }

    public boolean isFinished() {
        return outputDone;
    }

    /**
     * Nulls each reference after releasing it, so a second call does nothing.
     */
    public void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    /**
     * Calls step repeatedly without sleeping between calls, since step never waits. It returns
     * once output is finished or cancelled is set.
     */
    public void runToEnd() {
        while (!cancelled && !isFinished()) {
            step();
        }
    }

    /**
     * Needs openSource to have run first: the decoder path reads the format of trackIndex from the
     * extractor, and the silence path computes totalBytes from durationUs. Both paths create,
     * configure and start a decoder for the format's MIME type. A creation failure surfaces as an
     * IllegalStateException wrapping the IOException.
     */
    public void startCodec() {
        if (clip.getVolume() > 0) {
            format = extractor.getTrackFormat(trackIndex);
            bytesPerSecond = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            totalBytes = 0;
        } else {
            format = MediaUtils.createAudioFormat();
            bytesPerSecond = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // With durationUs 2000000 and bytesPerSecond 88200, totalBytes is 176400. Multiplying
            // before dividing keeps fractions of a second.
            totalBytes = (durationUs * bytesPerSecond) / 1000000;
            writtenBytes = 0;
        }

        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For an audible clip, selects the audio track and seeks to the sync point at or before
     * startTime, so decoding begins no later than startTime and convertBuffer silences anything
     * earlier. durationUs is read on both paths, and the done and cancelled flags are reset.
     */
    public void openSource() throws IOException {
        // Extractor for audio tracks
        if (clip.getVolume() > 0) {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, clip.getUri(), null);
            trackIndex = MediaUtils.findAudioTrack(extractor);
            extractor.selectTrack(trackIndex);
            extractor.seekTo(clip.getStartTime(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        durationUs = MediaUtils.getDuration(context, clip.getUri()) * 1000L;

        inputDone = false;
        outputDone = false;
        cancelled = false;
    }

    /**
     * Returns true if any drain or feed call did something. Draining repeats while drainDecoder
     * returns 1, and feeding repeats until feedInput returns 0.
     */
    public boolean step() {
        boolean progress = false;

        // First drain pending decoder output
        int drainResult;
        do {
            drainResult = drainDecoder(0);
            if (drainResult != 0) progress = true;
        } while (drainResult == 1);

        // Then try to feed more input (non-blocking)
        while (feedInput(0) != 0) {
            progress = true;
        }

        return progress;
    }

    /**
     * Callback interface for processor sample delivery.
     */
    public interface ProcessorListener {
        /**
         * Called when a processed audio sample is ready.
         */
        void onSample(Clip clip, TrackProcessor processor, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

        /**
         * Called when processing is finished.
         */
        void onFinished(Clip clip, TrackProcessor processor);
    }
}
