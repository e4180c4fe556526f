package com.dalnolin.mediakit.compose;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.MediaUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the export pipeline: decoder → compositor → encoder → muxer.
 * Coordinates drain loops for decoder and encoder.
 */
public class VideoExporter {

    private static final String TAG = "VideoCodec";

    public final Context context;
    public final AudioSource audioSource;
    public final Logger logger;

    public SegmentDecoder decoder;
    public VideoEncoder encoder;
    public MediaMuxerWrapper2 muxer;

    public ProgressListener progressListener;

    public void cancel() {
        cancelled = true;
    }
    /**
     * Volatile because the runExport loops read it from two executor threads as well as from the
     * calling thread.
     */
    public volatile boolean cancelled;
    /**
     * The first error of either worker; runExport rethrows it so the export fails instead of waiting.
     */
    public volatile RuntimeException failure;

    public interface ProgressListener {
        void onProgress(double progress);
    }

    public VideoExporter(Context context, AudioSource audioSource, Logger logger) {
        this.context = context;
        this.audioSource = audioSource;
        this.logger = logger;
    }

    /**
     * Start the encoder with the given muxer and format.
     */
    public void start(MediaMuxerWrapper2 muxer, MediaFormat format) {
        this.muxer = muxer;
        encoder = new VideoEncoder(muxer, logger);
        // The first attempt uses the format as given. Each fallback below releases the failed
        // codec before configuring a new one.
        try {
            encoder.configure(format);
            encoder.start();
        } catch (MediaCodec.CodecException e) {
            // Retry with a copy of the format without profile and level
            try {
                // MediaFormat has no public way to list its keys, so its backing map is read by
                // reflection. If that lookup fails, no retry is made and the first error is
                // thrown.
                java.lang.reflect.Method getMapMethod = MediaFormat.class.getDeclaredMethod("getMap");
                getMapMethod.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) getMapMethod.invoke(format);
                MediaFormat retryFormat = new MediaFormat();
                if (map != null) {
                    for (String key : map.keySet()) {
                        // Profile and level are dropped. Only Integer, Float, Long and String
                        // values are copied, so entries of any other type are absent from the
                        // retry format.
                        if (!key.equals(MediaFormat.KEY_PROFILE) && !key.equals(MediaFormat.KEY_LEVEL)) {
                            Object value = map.get(key);
                            if (value instanceof Integer) retryFormat.setInteger(key, (Integer) value);
                            else if (value instanceof Float) retryFormat.setFloat(key, (Float) value);
                            else if (value instanceof Long) retryFormat.setLong(key, (Long) value);
                            else if (value instanceof String) retryFormat.setString(key, (String) value);
                        }
                    }
                }
                try {
                    encoder.release();
                    encoder.configure(retryFormat);
                    encoder.start();
                } catch (MediaCodec.CodecException e2) {
                    // Last attempt: keeps the original format, including profile and level, but
                    // sets width and height to a size the encoder for this MIME reports as
                    // supported. This changes the caller's format object.
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime == null) mime = MimeType.AVC.getMimeType();
                    int w = format.getInteger(MediaFormat.KEY_WIDTH);
                    int h = format.getInteger(MediaFormat.KEY_HEIGHT);
                    Size s = MediaUtils.getSupportedSize(mime, w, h);
                    format.setInteger(MediaFormat.KEY_WIDTH, s.getWidth());
                    format.setInteger(MediaFormat.KEY_HEIGHT, s.getHeight());
                    encoder.release();
                    encoder.configure(format);
                    encoder.start();
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e1) {
                throw e;
            }
        }
        // Audio is prepared only after the video encoder is running, and it uses the same muxer.
        if (audioSource != null) {
            audioSource.prepare(muxer, 1f, false);
        }
    }

    /**
     * Set the progress listener.
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Set the decoder callback.
     */
    public void setDecoderCallback(SegmentDecoder.DecoderCallback callback) {
        if (decoder != null) {
            decoder.setCallback(callback);
        }
    }

    /**
     * Start the decoder with the given segments, output surface and EGL context.
     */
    public void startDecoding(List<ExportConfig> segments, Surface outputSurface, EGLContext eglContext) {
        decoder = new SegmentDecoder(context, segments, logger);
        decoder.prepare(outputSurface, eglContext);
        decoder.startCodec();
        if (audioSource != null) {
            audioSource.setSegments(segments);
        }
    }

    /**
     * Drain decoder output and feed decoder input.
     * Returns true if data was processed.
     */
    public boolean drainDecoder() {
        if (decoder == null) return false;
        boolean did = false;
        boolean retry;
        try {
            // drainOutput returns DRAIN_OUTPUT_RETRY for codec format and buffer change notices, so
            // this loop drains again until it gets another result.
            do {
                int drainStatus = decoder.drainOutput();
                if (drainStatus != SegmentDecoder.DRAIN_OUTPUT_DONE) {
                    did = true;
                }
                retry = drainStatus == SegmentDecoder.DRAIN_OUTPUT_RETRY;
            } while (retry);
            // Feeds as many samples as the decoder accepts in one pass.
            while (decoder.feedInput() != SegmentDecoder.FEED_INPUT_DONE) {
                did = true;
            }
        } catch (IllegalStateException e) {
            // Recreates the decoder codec and returns whatever was recorded before the failure.
            decoder.restartCodec();
        }
        return did;
    }

    /**
     * Drain encoder output to MediaMuxer.
     * Returns true if data was processed.
     */
    public boolean drainEncoder() {
        boolean did = false;
        while (encoder != null && encoder.drainOutput() != 0) {
            did = true;
        }
        return did;
    }

    public Surface getInputSurface() {
        return encoder != null ? encoder.getInputSurface() : null;
    }

    /**
     * The encoder's last muxed pts is preferred, so progress follows written output rather than
     * decoded frames.
     */
    public long getPosition() {
        if (encoder != null) {
            return encoder.getLastPts();
        } else if (decoder != null) {
            return decoder.getPresentationTime();
        }
        return 0;
    }

    public boolean isCancelled() { return cancelled; }

    /**
     * A component that was never created counts as finished.
     */
    public boolean isFinished() {
        return (encoder == null || encoder.isOutputEnded())
                && (decoder == null || decoder.isFinished())
                && (audioSource == null || audioSource.isFinished());
    }

    public void release() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Run the full export on the current thread (blocking).
     */
    public void runExport() {

        if (decoder.totalDuration() <= 0 && progressListener != null) {
            progressListener.onProgress(-1);
        }

        // Both workers busy-poll until the export is cancelled or their component finishes.
        // Neither one pauses between iterations. Each executor is shut down once its one job is
        // queued, so its thread ends with the job.
        ExecutorService audioWorker = Executors.newSingleThreadExecutor();
        audioWorker.execute(() -> {
            try {
                while (!cancelled && audioSource != null && !audioSource.isFinished()) {
                    audioSource.process();
                }
            } catch (RuntimeException e) {
                failure = e;
            }
        });
        audioWorker.shutdown();

        ExecutorService encoderWorker = Executors.newSingleThreadExecutor();
        encoderWorker.execute(() -> {
            try {
                while (!cancelled && encoder != null && !encoder.isOutputEnded()) {
                    // Encoder output is pulled only while the muxer state is non-negative.
                    if (muxer.getState() >= 0) {
                        drainEncoder();
                    }
                }
            } catch (RuntimeException e) {
                failure = e;
            }
        });
        encoderWorker.shutdown();

        long loopCount = 0;
        while (!cancelled && !isFinished()) {
            if (failure != null) {
                throw failure;
            }
            if (!decoder.isFinished()) {
                drainDecoder();
            }
            loopCount++;
            // Progress is reported every tenth iteration and only for a positive duration, which
            // also keeps the divisions below away from zero. Example: 3 s of 10 s of video written
            // with audio finished gives (0.3 + 1) / 2 = 0.65.
            if (decoder.totalDuration() > 0 && loopCount % 10 == 0) {
                Log.d(TAG, "Duration: " + decoder.totalDuration() + ", video: "
                        + getPosition() + ", audio: " + (audioSource != null ? audioSource.getPosition() : 0));
                double videoProgress = isFinished() ? 1 : Math.min(1, (double) getPosition() / (double) decoder.totalDuration());
                double audioProgress = audioSource == null || audioSource.isFinished() ? 1 : Math.min(1, (double) audioSource.getPosition() / (double) decoder.totalDuration());
                double progress = (videoProgress + audioProgress) / 2;
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
        }
    }

    /**
     * Only valid for surface-input encoders. VideoEncoder.configure always creates the input
     * surface.
     */
    public void signalEndOfInput() {
        if (encoder != null) {
            encoder.signalEndOfStream();
        }
    }
}
