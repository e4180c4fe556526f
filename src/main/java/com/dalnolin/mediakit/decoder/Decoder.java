/*
 * Decodes one video track of a media item into an OpenGL texture, a frame at a time, and reports
 * each drawn frame and the end of the stream to a listener. open selects the track and reads its
 * format, duration and size. prepare builds the EGL window and the renderer, then configures the
 * codec with the renderer's surface and starts it, so it needs open first. pump drains finished
 * output and then feeds samples from the extractor, and pumpToEnd repeats pump until the stream
 * ends or cancel sets stopped. drainOutput, feedInput, prepare, open and release lock on the
 * instance, so calls from different threads take turns.
 */
package com.dalnolin.mediakit.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.Size;

import com.dalnolin.mediakit.compose.EglCore;
import com.dalnolin.mediakit.gl.SurfaceRenderer;
import com.dalnolin.mediakit.util.CodecBuffers;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.IOException;

public class Decoder {

    public final Context context;
    public final TrackItem item;
    /**
     * Index of the video track in the extractor, set by open; feedInput queues samples only from
     * this track.
     */
    public int trackIndex;
    public MediaCodec codec;
    /**
     * Volatile so that a cancel from another thread is seen by the pumpToEnd loop, which reads it
     * without the lock.
     */
    public volatile boolean stopped;
    /**
     * open multiplies the value from MediaUtils.getDuration by 1000 to get microseconds; seekTo
     * clamps its target to this.
     */
    public long durationUs;
    public MediaFormat format;
    public Size size;
    /**
     * Set once the end flag has been queued to the codec; feedInput then does nothing until seekTo
     * or open clears it.
     */
    public boolean inputEnded;
    /**
     * Set when the codec hands back its end buffer; drainOutput and pumpToEnd stop on it.
     */
    public boolean endOfStream;
    public MediaExtractor extractor;
    /**
     * Reused for every dequeued output buffer, so it holds the latest buffer's values only.
     */
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public EglCore eglWindow;
    public SurfaceRenderer surfaceRenderer;
    public DecoderListener listener;

    public Decoder(Context context, TrackItem item) {
        this.context = context;
        this.item = item;
    }

    /**
     * Returns 0 when there is nothing to do (end reached or no buffer ready within timeoutUs), 1
     * when the codec reported a format or buffers change and should be asked again at once, and 2
     * when a buffer was handled; pump keeps calling while it gets 1.
     */
    public int drainOutput(long timeoutUs) {
        synchronized (this) {
            if (endOfStream) {
                return 0;
            }
            int outIndex = CodecBuffers.dequeueOutputBuffer(codec, bufferInfo, timeoutUs);
            switch (outIndex) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return 0;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    return 1;
                default:
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The end buffer carries no frame, so its size is zeroed and it is
                        // released without rendering.
                        bufferInfo.size = 0;
                        endOfStream = true;
                        if (listener != null) {
                            listener.onEndOfStream(item, this);
                        }

                        CodecBuffers.releaseOutputBuffer(codec, outIndex, false);

                    } else {
                        boolean render = bufferInfo.size > 0 && listener != null;
                        // Passing true sends the buffer to the renderer's surface rather than
                        // dropping it, before the draw, so the draw shows this frame. An empty
                        // buffer, or one with no listener, is dropped, so the codec gets it back.
                        CodecBuffers.releaseOutputBuffer(codec, outIndex, render);
                        // onFrame follows only when drawFrame returns true, and it gets the
                        // renderer's output texture and the buffer's presentation time.
                        if (render) {
                            //render to the texture
                            if (surfaceRenderer.drawFrame()) {
                                listener.onFrame(item, this, surfaceRenderer.getOutputTextureId(), bufferInfo.presentationTimeUs);
                            }
                        }
                    }
                    return 2;
            }
        }
    }

    public void cancel() {
        // Only sets the flag; pumpToEnd checks it before each pump, so a pump already running
        // finishes first.
        stopped = true;
    }

    /**
     * Needs open first, since it uses format for the mime type and size for the renderer's input
     * size. The renderer is set up after makeCurrent, which binds the EGL context to the calling
     * thread.
     */
    public void prepare(EGLContext sharedContext, Size targetSize) {
        synchronized (this) {
            eglWindow = new EglCore(sharedContext, targetSize.getWidth(), targetSize.getHeight());
            eglWindow.makeCurrent();
            surfaceRenderer = new SurfaceRenderer(context.getResources());
            surfaceRenderer.setup();
            surfaceRenderer.setInputSize(size);
            surfaceRenderer.setOutputSize(targetSize);
            surfaceRenderer.setTransform(item.getTransform());
            // From API 23 the decoder is made here by mime type, and an IOException is rethrown as
            // an unchecked IllegalStateException; older versions go through
            // MediaUtils.createDecoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                    codec.configure(format, surfaceRenderer.getSurface(), null, 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                codec = MediaUtils.createDecoder(format, surfaceRenderer.getSurface());
            }
            codec.start();
        }
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 2 after queueing one sample, so pump calls it again, and 0 when nothing more can go
     * in now: input already ended, the next sample is on another track, no input buffer is free,
     * or the end flag was just queued.
     */
    public int feedInput(long timeoutUs) {
        synchronized (this) {
            if (inputEnded) {
                return 0;
            }
            int track = extractor.getSampleTrackIndex();
            // The extractor is not advanced here, so the same sample from the other track comes
            // back on the next call.
            if (track >= 0 && track != trackIndex) {
                return 0;
            }

            int index = CodecBuffers.dequeueInputBuffer(codec, timeoutUs);
            if (index < 0) {
                return 0;
            }
            // A negative track index means the extractor has no more samples, so an empty buffer
            // with the end flag is queued; the codec later returns it as the end buffer
            // drainOutput looks for.
            if (track < 0) {
                //end of current track, we unselect the track for current extractor
                extractor.unselectTrack(trackIndex);
                inputEnded = true;
                CodecBuffers.queueInputBuffer(codec, index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            }

            int size = extractor.readSampleData(CodecBuffers.getInputBuffer(codec, index), 0);
            // Sync samples are marked as key frames; every other sample flag is dropped.
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            CodecBuffers.queueInputBuffer(codec, index, 0, size, extractor.getSampleTime(), flags);
            extractor.advance();
            return 2;
        }
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    /**
     * Each resource is freed only if set and then nulled, so a second call does nothing.
     */
    public void release() {
        synchronized (this) {
            if (eglWindow != null) {
                eglWindow.release();
                eglWindow = null;
            }
            if (surfaceRenderer != null) {
                surfaceRenderer.release();
                surfaceRenderer = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * Flushes the codec so queued buffers don't survive the jump, and clears the end of stream so
     * decoding goes on from the target. The target is clamped into [0,
     * durationUs]: -5 becomes 0, and durationUs + 1 becomes durationUs.
     */
    public void seekTo(long position) {
        if (extractor != null) {
            codec.flush();
            // The end of input unselected the track; it decodes again from the new position.
            if (inputEnded) {
                extractor.selectTrack(trackIndex);
            }
            inputEnded = false;
            endOfStream = false;
            extractor.seekTo(Math.min(Math.max(0, position), durationUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    /**
     * Spins without waiting, since pump uses zero timeouts, and returns only on cancel or end of
     * stream.
     */
    public void pumpToEnd() {
        while (true) {
            if (stopped) {
                break;
            }
            if (isEndOfStream()) {
                break;
            }
            pump();
        }
    }

    /**
     * Seeks to the item's start position with SEEK_TO_PREVIOUS_SYNC, so decoding may begin at a
     * sync sample before it. The flags are reset so a reopened decoder starts fresh.
     */
    public void open() throws IOException {
        synchronized (this) {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, item.getUri(), null);
            trackIndex = MediaUtils.findVideoTrack(extractor);
            format = extractor.getTrackFormat(trackIndex);
            extractor.selectTrack(trackIndex);
            extractor.seekTo(item.getStartPosition(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            durationUs = MediaUtils.getDuration(context, item.getUri()) * 1000L;
            size = MediaUtils.getVideoSize(context, item.getUri());
            inputEnded = false;
            endOfStream = false;
            stopped = false;
        }
    }

    /**
     * Drains first, repeating while the codec reports a change, then feeds until feedInput returns
     * 0. Returns true if either step made progress.
     */
    public boolean pump() {
        int result;
        boolean pumped = false;
        do {
            result = drainOutput(0);

            if (result != 0) {
                pumped = true;
            }
        } while (result == 1);

        while (feedInput(0) != 0) {
            pumped = true;
        }

        return pumped;
    }

    /**
     * Both callbacks run on the thread that calls drainOutput, inside its lock.
     */
    public interface DecoderListener {

        void onFrame(TrackItem item, Decoder decoder, int outputTextureId, long presentationTimeUs);

        void onEndOfStream(TrackItem item, Decoder decoder);

    }
}
