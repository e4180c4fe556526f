/*
 * Writes the video track of a source URI backwards into a new MPEG-4 file by decoding forward and
 * re-encoding frames latest-first with mirrored timestamps. initExtractor first collects and sorts
 * every sample time of the track, then seeks to the sync frame before the latest remaining time.
 * drainDecoder keeps the decoded frames of that stretch in pendingBuffers, and emitReversed feeds
 * them to the encoder latest-first, using up one timestamp per frame. When the buffered frames run
 * out but timestamps remain, decoding restarts from the sync frame before the new latest
 * timestamp, so the file is walked back segment by segment until an end-of-stream frame is queued.
 * runLoop repeats stepPipeline until the encoder reaches end of stream or cancel() is called.
 */
package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * The pump methods return 0 when nothing could be done now, 1 after a format or buffer change so
 * the caller repeats the call, and 2 after one buffer or frame was handled.
 */
public class Mp4ReverseEngine extends Exporter {
    public static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * A quarter of the maximum heap caps the bytes of decoded frames held in pendingBuffers at one
     * time.
     */
    public static final long MAX_BUFFER_BYTES = MAX_MEMORY / 4;

    public MediaExtractor extractor;
    public final Context context;
    public MediaMuxerWrapper2 muxerWrapper;
    public MediaFormat outputFormat;
    public MediaFormat trackFormat;
    public final Uri sourceUri;
    public int trackIndex;
    public MediaCodec encoder, decoder;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public final Logger logger;
    public volatile boolean cancelled;
    public ProgressListener progressListener;
    public long durationUs;
    public boolean inputDone, decodeDone, outputDone;
    /**
     * Sample times not yet emitted, sorted ascending; the last entry is the next frame to write,
     * and an empty list means every frame has been handled.
     */
    public LinkedList<Long> timestampsUs = new LinkedList<Long>();
    /**
     * Decoded frames of the current segment with mirrored timestamps; the front holds the frame
     * with the latest source time, which is the next one to encode.
     */
    public LinkedList<Pair<ByteBuffer, MediaCodec.BufferInfo>> pendingBuffers = new LinkedList<>();
    /**
     * Set while buffered frames are being emitted; drainDecoder then calls emitReversed instead of
     * reading the decoder.
     */
    public volatile boolean pendingOutput;
    /**
     * Timestamp of the last sample written to the muxer, ignoring zero; it drives progress and
     * decides which buffered frames are skipped in emitReversed.
     */
    public long lastVideoTimeUs;

    public Mp4ReverseEngine(Context context, Uri sourceUri, Logger logger) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.logger = logger;
    }

    /**
     * Copies one frame into a free encoder input buffer, starting at info.offset and cut to the
     * input buffer's capacity, then queues it with the frame's time and flags. Returns 2 when
     * queued and 0 when the encoder has no free input buffer or has finished.
     */
    public final int queueFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (outputDone)
            return 0;
        int inputIndex = CodecBuffers.dequeueInputBuffer(encoder, 0);
        if (inputIndex < 0)
            return 0;
        ByteBuffer inputBuffer = CodecBuffers.getInputBuffer(encoder, inputIndex);
        if (inputBuffer != null) {
            buffer.position(info.offset);
            buffer.limit(info.offset + Math.min(inputBuffer.capacity(), info.size));
            inputBuffer.clear();
            inputBuffer.put(buffer);
            CodecBuffers.queueInputBuffer(encoder, inputIndex, info.offset, Math.min(inputBuffer.capacity(), info.size), info.presentationTimeUs, info.flags);
            return 2;
        }
        return 0;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public final void configureDecoder(MediaFormat format) {
        try {
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        decoder.configure(format, null, null, 0);
        decoder.start();
    }

    @Override
    public void prepareVideo(Uri targetUri, String finalPath, MimeType mimeType, Size resolution, int bitrate) throws IOException {

        ParcelFileDescriptor pfd = null;
        try {
            // With a target URI on Android O and later, output goes through a content resolver
            // descriptor opened in "rwt" mode, which truncates it; otherwise an existing file at
            // finalPath is deleted first. Both branches set the source rotation as the orientation
            // hint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetUri != null) {
                pfd = context.getContentResolver().openFileDescriptor(targetUri, "rwt");
                MediaMuxer mediaMuxer = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int videoOrientation = MediaUtils.getRotation(context, sourceUri);
                mediaMuxer.setOrientationHint(videoOrientation);
                this.muxerWrapper = new MediaMuxerWrapper2(mediaMuxer, logger);
            } else {
                File videoFile = new File(finalPath);
                if (videoFile.exists())
                    videoFile.delete();
                MediaMuxer mediaMuxer = new MediaMuxer(finalPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int videoOrientation = MediaUtils.getRotation(context, sourceUri);
                mediaMuxer.setOrientationHint(videoOrientation);
                this.muxerWrapper = new MediaMuxerWrapper2(mediaMuxer, logger);
            }

            // The source color format is kept if the encoder's MIME type supports it; otherwise
            // semi-planar YUV 4:2:0 is used when supported, else flexible YUV 4:2:0.
            int colorFormat = MediaUtils.getColorFormat(context, sourceUri);
            if (!MediaUtils.isColorFormatSupported(mimeType.getMimeType(), colorFormat))
                if (MediaUtils.isColorFormatSupported(mimeType.getMimeType(), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                else
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

            MediaFormat format = MediaUtils.createVideoFormat(mimeType.getMimeType(), bitrate, resolution, colorFormat);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            }

            // The encoder is configured first; initExtractor then fills timestampsUs and sets
            // trackFormat, which configureDecoder needs.
            configureEncoder(format);
            initExtractor();
            configureDecoder(trackFormat);

            runLoop();
            muxerWrapper.release();
            if (pfd != null)
                pfd.close();
        } finally {
            // Extractor, codec and muxer release errors are logged here instead of thrown, so they
            // cannot replace an exception already leaving the try block.
            try {
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                if (muxerWrapper != null) {
                    muxerWrapper.release();
                }
            } catch (RuntimeException e) {
                logger.error("Mp4ReverseEngine", "Could not shutdown mediaExtractor, codecs and mediaMuxer pipeline.", e);
            }
            if (pfd != null)
                pfd.close();
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * If the encoder rejects the format, it retries without profile and level, then with a
     * supported size close to the requested one. A reflection failure throws the first error.
     */
    public final void configureEncoder(MediaFormat format) throws IOException {
        try {
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (MediaCodec.CodecException e) {
            try {
                Method getMapMethod = MediaFormat.class.getDeclaredMethod("getMap");
                getMapMethod.setAccessible(true);
                Map<String, Object> map = (Map<String, Object>) getMapMethod.invoke(format);
                MediaFormat newFormat = new MediaFormat();
                if (map != null) {
                    for (String key : map.keySet()) {
                        // Profile is dropped, and level too on KitKat and later; only Integer,
                        // Float, Long and String values are copied, so entries of other types are
                        // left out of the retry format.
                        if (key.equals(MediaFormat.KEY_PROFILE) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && key.equals(MediaFormat.KEY_LEVEL))) {
                            continue;
                        }
                        Object value = map.get(key);
                        if (value instanceof Integer) {
                            newFormat.setInteger(key, (Integer) value);
                        } else if (value instanceof Float) {
                            newFormat.setFloat(key, (Float) value);
                        } else if (value instanceof Long) {
                            newFormat.setLong(key, (Long) value);
                        } else if (value instanceof String) {
                            newFormat.setString(key, (String) value);
                        }
                    }
                }

                try {
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }
                    encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                    encoder.configure(newFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                } catch (MediaCodec.CodecException codecException) {
                    // Third attempt: the original format, with profile and level, gets the
                    // encoder's supported size nearest the requested width and height, looked up
                    // with the AVC MIME type if the format has none. A codec error here
                    // propagates.
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    Size nearestSize = MediaUtils.getSupportedSize(mime != null ? mime : MimeType.AVC.getMimeType(), width, height);
                    format.setInteger(MediaFormat.KEY_WIDTH, nearestSize.getWidth());
                    format.setInteger(MediaFormat.KEY_HEIGHT, nearestSize.getHeight());
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }
                    encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e1) {
                throw e;
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns 1 after a format or buffer change so stepPipeline calls it again, 2 after a frame,
     * and 0 otherwise. Decoded frames later than the latest remaining timestamp belong to segments
     * already emitted and are only released.
     */
    public final int drainDecoder() throws IOException {
        if (decodeDone)
            return 0;
        if (pendingOutput)
            return emitReversed();
        int decoderIndex = CodecBuffers.dequeueOutputBuffer(decoder, bufferInfo, 0);
        if (decoderIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || decoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            return 1;
        if (decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            return 0;
        // Decoder end of stream does not finish the job. decodeDone is set only once the encoder
        // has accepted its own end-of-stream frame. Every frame of the segment is out by then, so
        // emitting starts.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            CodecBuffers.releaseOutputBuffer(decoder, decoderIndex, false);
            pendingOutput = true;
            return 0;
        }

        // Decoded frames are kept with mirrored timestamps so they can be re-encoded in reverse order.
        if (!timestampsUs.isEmpty() && bufferInfo.presentationTimeUs <= timestampsUs.getLast()) {
            ByteBuffer outByteBuffer = ByteBuffer.allocate(bufferInfo.size);
            ByteBuffer decoderOutputBuffer = CodecBuffers.getOutputBuffer(decoder, decoderIndex);
            outByteBuffer.put(decoderOutputBuffer);
            MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();
            // Example: with durationUs 1,000,000, a frame at 966,666 gets 33,334 and the frame at
            // 0 gets 1,000,000, so the latest source frame comes first in the output.
            outBufferInfo.set(bufferInfo.offset, bufferInfo.size, durationUs - bufferInfo.presentationTimeUs, bufferInfo.flags);
            // Over MAX_BUFFER_BYTES, the oldest decoded frames at the tail are dropped; their
            // timestamps stay in timestampsUs, so a later segment decodes them again.
            while (bufferedBytes() + outBufferInfo.size > MAX_BUFFER_BYTES)
                pendingBuffers.removeLast();
            pendingBuffers.addFirst(Pair.create(outByteBuffer, outBufferInfo));
        }

        // Emitting starts once the decoder reaches the latest remaining timestamp with frames
        // buffered, or at the decoder's end of stream above.
        if (bufferInfo.presentationTimeUs >= timestampsUs.getLast() && !pendingBuffers.isEmpty()) {
            pendingOutput = true;
        }
        CodecBuffers.releaseOutputBuffer(decoder, decoderIndex, false);
        return 2;
    }


    /**
     * The muxer track is set and started on the encoder's single format change; a second change,
     * or a data buffer before it, throws. End of stream sets outputDone and returns 0, which ends
     * runLoop, and codec config buffers are released unwritten.
     */
    public final int drainEncoder() {
        if (outputDone)
            return 0;
        int encoderStatus = CodecBuffers.dequeueOutputBuffer(encoder, bufferInfo, 0);
        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outputFormat != null)
                throw new RuntimeException("Video output format changed twice.");
            outputFormat = encoder.getOutputFormat();
            muxerWrapper.setOutputFormat(TrackType.VIDEO, outputFormat);
            muxerWrapper.start();
            return 1;
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return 1;
        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }

        if (outputFormat == null)
            throw new RuntimeException("Could not determine actual output format.");

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputDone = true;
            CodecBuffers.releaseOutputBuffer(encoder, encoderStatus, false);
            return 0;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            CodecBuffers.releaseOutputBuffer(encoder, encoderStatus, false);
            return 1;
        }

        muxerWrapper.writeSampleData(TrackType.VIDEO, CodecBuffers.getOutputBuffer(encoder, encoderStatus), bufferInfo);
        if (bufferInfo.presentationTimeUs != 0)
            lastVideoTimeUs = bufferInfo.presentationTimeUs;

        CodecBuffers.releaseOutputBuffer(encoder, encoderStatus, false);

        return 2;
    }

    /**
     * At the end of the samples, one empty end-of-stream buffer is queued and inputDone is set;
     * samples of other tracks make it return 0 without reading.
     */
    public final int feedDecoder() {
        if (inputDone)
            return 0;
        int index = extractor.getSampleTrackIndex();
        if (index >= 0 && index != trackIndex)
            return 0;
        int decoderIndex = CodecBuffers.dequeueInputBuffer(decoder, 0);
        if (decoderIndex < 0)
            return 0;
        if (index < 0) {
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

    /**
     * With frames buffered, the front frame, which holds the latest source time, is queued and
     * removed together with the last timestamp, so each emitted frame uses up one entry. A frame
     * whose mirrored time is not after lastVideoTimeUs is removed without being encoded, and a
     * frame the encoder cannot take yet stays for the next call.
     */
    public final int emitReversed() throws IOException {
        if (pendingBuffers.isEmpty() || timestampsUs.isEmpty()) {
            ByteBuffer outputBuffer;
            // If the encoder has no free input buffer for the end frame, pendingOutput stays set
            // and the next drainDecoder call tries again.
            if (timestampsUs.isEmpty()) {
                outputBuffer = ByteBuffer.allocate(bufferInfo.size);
                MediaCodec.BufferInfo endFrameInfo = new MediaCodec.BufferInfo();
                endFrameInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                if (queueFrame(outputBuffer, endFrameInfo) == 2) {
                    pendingOutput = false;
                    decodeDone = true;
                }
            } else {
                // Restart decoding from the sync frame before the latest remaining timestamp.
                pendingOutput = false;
                // Once the decoder has taken its end of stream, the decoder and extractor are both
                // replaced and initExtractor seeks to the sync frame before the latest remaining
                // timestamp. Before that point, a flush and the same seek on the current pair are
                // used instead.
                if (inputDone) {
                    inputDone = false;
                    extractor.release();
                    decoder.release();
                    initExtractor();
                    configureDecoder(trackFormat);
                } else {
                    decoder.flush();
                    extractor.seekTo(timestampsUs.getLast(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                return 0;
            }
            return 2;
        }
        Pair<ByteBuffer, MediaCodec.BufferInfo> outputBuffer = pendingBuffers.getFirst();
        if (outputBuffer.second.presentationTimeUs > lastVideoTimeUs) {
            if (queueFrame(outputBuffer.first, outputBuffer.second) != 2)
                return 0;
        }
        pendingBuffers.removeFirst();
        timestampsUs.removeLast();
        return 2;
    }

    public long getVideoTimestamp() {
        return lastVideoTimeUs;
    }

    public boolean isOutputDone() {
        return outputDone;
    }

    /**
     * Progress is lastVideoTimeUs over durationUs, capped at 1.0. A non-positive duration is
     * reported once as -1, and a step with no work sleeps 10 ms.
     */
    public void runLoop() throws IOException {
        long counter = 0;
        if (durationUs <= 0 && progressListener != null)
            progressListener.onProgress(-1);
        while (!isCancelled() && !isOutputDone()) {
            boolean stepped = stepPipeline();
            counter++;
            if (durationUs > 0 && (counter % 10) == 0) {
                double progress = isOutputDone() ? 1.0 : Math.min(1.0, (double) getVideoTimestamp() / durationUs);
                Log.d("Mp4ReverseEngine", "Duration: " + durationUs + ", video: " + getVideoTimestamp());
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

    /**
     * Opens the source, selects the video track and stores its format in trackFormat. When
     * timestampsUs is empty, it fills the list and calls itself once; the nested call finds the
     * list filled and only seeks.
     */
    public final void initExtractor() throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(context, sourceUri, null);

        // durationUs never shrinks across re-opens, so the mirrored timestamps from every segment
        // stay on one scale.
        durationUs = Math.max(MediaUtils.getDuration(context, sourceUri) * 1000L, durationUs);
        trackIndex = MediaUtils.findVideoTrack(extractor);
        trackFormat = extractor.getTrackFormat(trackIndex);
        extractor.selectTrack(trackIndex);

        // The first pass only collects all sample timestamps, then the extractor is opened again.
        if (timestampsUs.isEmpty()) {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (extractor.getSampleTrackIndex() >= 0) {
                timestampsUs.addLast(extractor.getSampleTime());
                extractor.advance();
            }
            Collections.sort(timestampsUs, (a, b) -> Long.compare(a, b));
            // Raising durationUs to at least the last sample time keeps each mirrored time of a
            // listed sample, durationUs minus that time, at zero or above.
            this.durationUs = Math.max(durationUs, timestampsUs.getLast());
            extractor.release();
            initExtractor();
        } else {
            extractor.seekTo(timestampsUs.getLast(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    public final long bufferedBytes() {
        long size = 0;
        for (Pair<ByteBuffer, MediaCodec.BufferInfo> p : pendingBuffers)
            size += p.second.size;
        return size;
    }

    /**
     * Drains the encoder until it reports 0, then lets drainDecoder handle one decoded or buffered
     * frame, repeating only on result 1, then feeds the decoder until it refuses. An
     * IllegalStateException in the decoder stages replaces the decoder through recreateDecoder and
     * leaves the extractor where it is. Returns whether any stage did work.
     */
    public boolean stepPipeline() throws IOException {
        boolean worked = false;

        if (encoder != null) {
            while (true) {
                int result = drainEncoder();
                if (result == 0)
                    break;
                worked = true;
            }
        }

        if (decoder != null) {
            try {
                while (true) {
                    int result = drainDecoder();
                    if (result != 0)
                        worked = true;
                    if (result != 1)
                        break;
                }
                while (feedDecoder() != 0) {
                    worked = true;
                }
            } catch (IllegalStateException ignored) {
                recreateDecoder();
            }
        }

        return worked;
    }

    public final void recreateDecoder() {
        if (decoder != null) {
            decoder.release();
        }
        decoder = MediaUtils.createDecoder(trackFormat, null);
        decoder.start();
    }


}
