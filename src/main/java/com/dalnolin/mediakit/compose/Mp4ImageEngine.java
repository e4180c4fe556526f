/*
 * Turns one decoded bitmap into an MP4 video of a given length by drawing the same image
 * repeatedly into a MediaCodec encoder's input surface. The constructor decodes the image and
 * fixes the video size to the bitmap's size. prepareTrim opens the muxer, builds the format, calls
 * configureEncoder, queues one timestamp per frame and runs the encoding loop. Each step drains
 * encoder output into the muxer until nothing is left, then feeds one frame or the end-of-stream
 * signal. cancel only sets a volatile flag that the loop checks.
 */
package com.dalnolin.mediakit.compose;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;
import com.dalnolin.mediakit.util.TextureUploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;

/**
 * Encodes a single still image into an MP4 video of the given duration.
 */
public class Mp4ImageEngine extends Exporter {

    public final Logger logger;

    /**
     * Latest nonzero presentation time written to the muxer, in microseconds. It is the numerator
     * of the progress ratio.
     */
    public long lastPresentationTimeUs;

    /**
     * Target length in microseconds, set by prepareTrim from durationMs.
     */
    public long durationUs;

    public final Context context;

    public Bitmap bitmap;

    public Size size;

    /**
     * Set when the encoder emits its end-of-stream buffer. This ends the encoding loop and makes
     * drainEncoder return 0.
     */
    public boolean outputEos;

    /**
     * Set once the timestamp queue is empty and end of input has been signalled, after which
     * feedInput does nothing.
     */
    public boolean inputEos;

    public MediaCodec encoder;

    /**
     * Stays null until the encoder first reports its output format. drainEncoder throws on a
     * sample before that and on a second format change.
     */
    public MediaFormat outputFormat;

    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Frame times in microseconds still to be drawn, taken from the front by feedInput.
     */
    public LinkedList<Long> timestampsUs = new LinkedList<>();

    public MediaMuxerWrapper2 muxer;

    public Exporter.ProgressListener progressListener;

    public FrameRenderer renderer;

    public EglCore eglSurface;

    /**
     * Volatile so that a cancel from another thread is seen by the encoding loop.
     */
    public volatile boolean cancelled;

    /**
     * Texture id from the last upload, -1 before the first one, passed back into each upload.
     */
    public int lastTextureIndex = -1;

    public Mp4ImageEngine(final Context context, Uri srcUri, final Logger logger) throws IOException {
        this.context = context;
        this.logger = logger;
        // A content URI is read through the resolver, any other as a file path. The decoders
        // return null when the image cannot be decoded, and the next line then throws
        // NullPointerException.
        if (ContentResolver.SCHEME_CONTENT.equals(srcUri.getScheme())) {
            try (InputStream in = context.getContentResolver().openInputStream(srcUri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } else {
            bitmap = BitmapFactory.decodeFile(srcUri.getPath());
        }
        // The video uses the image's own pixel dimensions, and this size later sets the bitrate,
        // the format and both renderer sizes.
        size = new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * Creates, configures and starts the encoder in up to three attempts: the given format, then a
     * copy without profile and level, then the given format with width and height replaced by a
     * supported size. Each attempt creates the input surface between configure and start, as
     * MediaCodec requires, and wraps it in an EglCore that has its own context and is made
     * current. The renderer is built afterwards so its GL setup uses that context.
     */
    public final void configureEncoder(MediaFormat format) throws IOException {
        try {
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            eglSurface = new EglCore(encoder.createInputSurface(), EGL14.EGL_NO_CONTEXT);
            eglSurface.makeCurrent();
            encoder.start();
        } catch (MediaCodec.CodecException e) {
            // The retries below recreate the encoder and its input surface. If reflection fails,
            // the first error is thrown without any retry.
            try {
                // Retry without profile and level.
                Method getMap = MediaFormat.class.getDeclaredMethod("getMap");
                getMap.setAccessible(true);
                Map<String, Object> map = (Map<String, Object>) getMap.invoke(format);
                MediaFormat retryFormat = new MediaFormat();
                if (map != null) {
                    for (String key : map.keySet()) {
                        if (key.equals(MediaFormat.KEY_PROFILE) || key.equals(MediaFormat.KEY_LEVEL)) {
                            continue;
                        }
                        Object val = map.get(key);
                        if (val instanceof Integer) {
                            retryFormat.setInteger(key, (Integer) val);
                        } else if (val instanceof Float) {
                            retryFormat.setFloat(key, (Float) val);
                        } else if (val instanceof Long) {
                            retryFormat.setLong(key, (Long) val);
                        } else if (val instanceof String) {
                            retryFormat.setString(key, (String) val);
                        }
                    }
                }
                try {
                    // The surface and encoder from the failed attempt are released before they are
                    // recreated.
                    if (eglSurface != null) {
                        eglSurface.release();
                        eglSurface = null;
                    }
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }
                    encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                    encoder.configure(retryFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    eglSurface = new EglCore(encoder.createInputSurface(), EGL14.EGL_NO_CONTEXT);
                    eglSurface.makeCurrent();
                    encoder.start();
                } catch (MediaCodec.CodecException e2) {
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // A null mime falls back to AVC for the size lookup. This third attempt reuses
                    // the original format with profile and level still in it, and any
                    // CodecException it throws propagates.
                    Size size = MediaUtils.getSupportedSize(mime == null ? MimeType.AVC.getMimeType() : mime, width, height);
                    // If any of the parameters failed try again with a "safe" output size.

                    format.setInteger(MediaFormat.KEY_WIDTH, size.getWidth());
                    format.setInteger(MediaFormat.KEY_HEIGHT, size.getHeight());

                    if (eglSurface != null) {
                        eglSurface.release();
                        eglSurface = null;
                    }
                    if (encoder != null) {
                        encoder.release();
                        encoder = null;
                    }

                    encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    eglSurface = new EglCore(encoder.createInputSurface(), EGL14.EGL_NO_CONTEXT);
                    eglSurface.makeCurrent();
                    encoder.start();
                }
            } catch (NoSuchMethodException e1) {
                throw e;
            } catch (IllegalAccessException e1) {
                throw e;
            } catch (InvocationTargetException e1) {
                throw e;
            }
        }

        // Source and output sizes are both the bitmap size, and the image is drawn with a vertical
        // flip.
        renderer = new FrameRenderer(context.getResources());
        renderer.init();
        renderer.setSourceSize(size);
        renderer.setOutputSize(size);
        renderer.setFlipVertical(true);
    }

    @Override
    public void prepareTrim(Uri dstUri, String dstPath, MimeType mimeType, long durationMs) throws IOException {
        ParcelFileDescriptor fd = null;
        try {
            //init the muxer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && dstPath == null) {  //open uri
                // With no dstPath on API 26+, the output is written to dstUri.
                ContentResolver content = context.getContentResolver();
                // "rwt" opens the target for reading and writing and truncates it. Here dstPath
                // being null picks the URI branch, and the path branch deletes any existing file
                // first.
                fd = content.openFileDescriptor(dstUri, "rwt");
                muxer = new MediaMuxerWrapper2(new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), logger);
            } else {     //open path
                File outFile = new File(dstPath);
                if (outFile.exists()) {
                    outFile.delete();
                }
                muxer = new MediaMuxerWrapper2(new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), logger);
            }
            //build the MediaFormat.
            int bitRate = MediaUtils.getBitrate(size.getWidth(), size.getHeight());
            MediaFormat format = MediaUtils.buildFormat(mimeType.getMimeType(), bitRate, size);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            }

            configureEncoder(format);

            // One frame per second, at least two frames.
            durationUs = durationMs * 1000L;
            // Example: durationMs 3500 gives durationUs 3,500,000 and photoCount 3, so frames land
            // at 0, 1,166,666 and 2,333,332 µs. durationMs 500 gives photoCount 0, so the minimum
            // of two frames uses divisor max(0, 1) = 1 and lands at 0 and 500,000 µs.
            final int photoCount = (int) (durationUs / 1000000);
            final int size = Math.max(photoCount, 2);
            for (int i = 0; i < size; i++) {
                final long pts = i * (durationUs / Math.max(photoCount, 1));
                timestampsUs.addLast(pts);
            }

            // Returns once the encoder emits end of stream or cancel has been set.
            runEncodingLoop();

            // The muxer is stopped here whenever runEncodingLoop returns, including after a
            // cancel.
            muxer.stop();
            if (fd != null) {
                fd.close();
            }
        } finally {
            // Release order is renderer, EGL surface, encoder, then muxer. A RuntimeException
            // skips the remaining releases and is only logged, and the descriptor is still closed
            // afterwards.
            try {
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                if (eglSurface != null) {
                    eglSurface.release();
                    eglSurface = null;
                }
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                if (muxer != null) {
                    muxer.release();
                }
            } catch (RuntimeException e) {
                logger.error("Mp4ImageEngine", "Could not shutdown codecs and mediaMuxer pipeline.", e);
            }
            if (fd != null) {
                fd.close();
            }
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Handles at most one output buffer without waiting (timeout 0). It returns 0 when there is
     * nothing to do, 1 for a format change, a buffer-set change or a codec-config buffer, and 2
     * after a regular or end-of-stream buffer. step keeps calling it while the result is nonzero.
     */
    public final int drainEncoder() {
        if (outputEos) {
            return 0;
        }
        int res = CodecBuffers.dequeueOutputBuffer(encoder, bufferInfo, 0);
        switch (res) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                if (outputFormat != null) {
                    throw new RuntimeException("Video output format changed twice.");
                }
                outputFormat = encoder.getOutputFormat();

                // The single video track is added and the muxer started on the first format
                // change. This must come before any sample is written.
                muxer.addTrack(TrackType.VIDEO, outputFormat);
                muxer.start();
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
        }
        if (outputFormat == null) {
            throw new RuntimeException("Could not determine actual output format.");
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputEos = true;
            // Zeroing the size makes the end-of-stream buffer skip the write below. The buffer is
            // released and the next call returns 0.
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec config data is not written to the muxer.
            CodecBuffers.releaseOutputBuffer(encoder, res, false);
            return 1;
        } else if (bufferInfo.size > 0) {
            ByteBuffer encodedData = CodecBuffers.getOutputBuffer(encoder, res);
            muxer.writeSampleData(TrackType.VIDEO, encodedData, bufferInfo);
            final long presentationTimeUs = bufferInfo.presentationTimeUs;
            // A zero time is not recorded, so the frame at 0 µs leaves progress unchanged.
            if (presentationTimeUs != 0) {
                lastPresentationTimeUs = presentationTimeUs;
            }
        }

        CodecBuffers.releaseOutputBuffer(encoder, res, false);

        return 2;
    }

    public long getLastPresentationTimeUs() {
        return lastPresentationTimeUs;
    }

    public boolean isOutputEos() {
        return outputEos;
    }

    /**
     * Each call either uploads the bitmap, draws it at the next queued time and swaps buffers to
     * submit the frame, or signals end of input once the queue is empty. It returns 0 in every
     * case, so step's feed loop runs it once per step.
     */
    public final int feedInput() {
        if (inputEos) {
            return 0;
        }

        if (timestampsUs.isEmpty()) {
            inputEos = true;
            encoder.signalEndOfInputStream();
        } else {
            long pts = timestampsUs.removeFirst();
            lastTextureIndex = TextureUploader.loadTexture(bitmap, lastTextureIndex, false);
            renderer.drawTexture(lastTextureIndex, true, true, true, pts);
            // EGL presentation time is in nanoseconds, so 1,166,666 µs becomes 1,166,666,000 ns.
            eglSurface.setPresentationTime(pts * 1000L);
            eglSurface.swapBuffers();
        }

        return 0;
    }

    /**
     * Runs the encoder until the output ends or the export is cancelled,
     * reporting progress every ten steps.
     */
    public void runEncodingLoop() {
        // With no positive duration, -1 is reported once and no ratio is computed in the loop.
        if (durationUs <= 0) {
            if (progressListener != null) {
                progressListener.onProgress(-1);
            }
        }

        long steps = 0;
        while (!cancelled && !isOutputEos()) {
            step();
            steps++;
            if (durationUs > 0 && steps % 10 == 0) {
                // Example: lastPresentationTimeUs 1,166,666 of durationUs 3,500,000 gives about
                // 0.33. After end of stream the value is exactly 1, and Math.min caps it at 1
                // before then.
                double progress = isOutputEos() ? 1 : Math.min(1, getLastPresentationTimeUs() / (double) (durationUs));

                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
        }
    }

    /**
     * Drains remaining output, then queues any available input.
     */
    public boolean step() {
        // The result reflects only draining, since feedInput always returns 0. Draining first
        // frees output before the next frame is submitted.
        boolean progress = false;
        if (encoder != null) {
            // Drain the encoder output.
            while (drainEncoder() != 0) {
                progress = true;
            }
            // Feed more frames to the encoder.
            while (feedInput() != 0) {
                progress = true;
            }
        }
        return progress;
    }
}
