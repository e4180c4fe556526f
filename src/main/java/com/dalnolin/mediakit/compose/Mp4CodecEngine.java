/*
 * Exports a list of segment configurations to one MP4 file. It opens a MediaMuxer on a content URI
 * or a file path, builds the encoder format, starts a VideoExporter, and wraps that pipeline's
 * input surface in an EglCore so a FrameRenderer can draw into it. The renderer is set up from the
 * first ExportConfig. The decoder callbacks then drive it: they draw or mix textures, stamp
 * presentation times and swap buffers, and they reapply the next config's settings whenever the
 * segment changes. Progress and cancellation pass through to the pipeline, and the finally block
 * releases what the call created.
 */
package com.dalnolin.mediakit.compose;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Renders a list of video segments through the decoding pipeline into an MP4 file.
 */
public class Mp4CodecEngine extends Exporter {

    public final Logger logger;

    public Context context;

    public Exporter.ProgressListener progressListener;

    /**
     * Replaced by each export call and released in that call's finally block.
     */
    public MediaMuxerWrapper2 muxer;

    public MediaFormat format;

    public AudioSource source;

    public VideoExporter pipeline;

    public FrameRenderer renderer;

    /**
     * Wraps the pipeline's input surface. Each buffer swap in the decoder callbacks hands the
     * drawn frame to that surface.
     */
    public EglCore eglCore;

    /**
     * The audio source and pipeline are built here rather than in export, and the pipeline
     * receives the audio source.
     */
    public Mp4CodecEngine(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
        source = new AudioSource(context, logger);
        pipeline = new VideoExporter(context, source, logger);
    }

    @Override
    public void cancel() {
        // Cancellation is only forwarded. After runExport returns, export checks
        // pipeline.isCancelled() to decide whether to stop the muxer normally.
        if (pipeline != null) {
            pipeline.cancel();
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void export(List<ExportConfig> configs, Uri dstUri, String dstPath, MimeType mimeType, final Size outputSize, int bitrate, EGLContext shareContext) throws IOException {
        ParcelFileDescriptor fd = null;
        try {
            //init the muxer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && dstUri != null) {  //open uri
                ContentResolver content = context.getContentResolver();
                // "rwt" opens the target for reading and writing and truncates it. The MediaMuxer
                // constructor that takes a FileDescriptor exists only from API 26, so older
                // devices and a null dstUri use dstPath instead.
                fd = content.openFileDescriptor(dstUri, "rwt");
                muxer = new MediaMuxerWrapper2(new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), logger);
            } else {     //open path
                File outFile = new File(dstPath);
                // Any file already at dstPath is deleted before MediaMuxer opens the path.
                if (outFile.exists()) {
                    outFile.delete();
                }
                muxer = new MediaMuxerWrapper2(new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), logger);
            }
            //build the MediaFormat.
            format = MediaUtils.buildFormat(mimeType.getMimeType(), bitrate, outputSize);
            // Only on API 21, the frame rate key is set to 30 after buildFormat.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            }

            //start the export pipeline.
            pipeline.start(muxer, format);

            //create the EGL core, connected with the encoder input surface.
            eglCore = new EglCore(pipeline.getInputSurface(), shareContext);
            // The EGL context must be current before renderer.init() so that the renderer's GL
            // setup runs on the encoder surface's context. shareContext lets that context share GL
            // objects with the caller's context.
            eglCore.makeCurrent();

            //create the renderer and setting encoder.
            renderer = new FrameRenderer(context.getResources());
            renderer.init();
            // The initial renderer state comes from the first segment, so configs must be non-empty
            // or get(0) throws IndexOutOfBoundsException.
            renderer.setEncoder(configs.get(0).getEncoder());
            renderer.setRotation(configs.get(0).getRotation());
            renderer.setFlipVertical(configs.get(0).isFlipVertical());
            renderer.setFlipHorizontal(configs.get(0).isFlipHorizontal());
            renderer.setSourceSize(configs.get(0).getOutputSize());
            if (configs.get(0).getBackground() != null) {
                renderer.setBackground(configs.get(0).getBackground().first, configs.get(0).getBackground().second);
            } else {
                // A missing background is passed as (null, -1) rather than being skipped.
                renderer.setBackground(null, -1);
            }
            renderer.setDecoration(configs.get(0).getOverlayBitmap());
            renderer.setMosaic(configs.get(0).getFilters());
            renderer.setColorMatrix(configs.get(0).getColorMatrix());
            renderer.setTransform(configs.get(0).getTransform());

            // The output size comes from the export arguments, while setSourceSize above takes the
            // segment's own size.
            renderer.setOutputSize(outputSize);

            // Decoders get the renderer's video surface and this EGL context. The decoder callback
            // and progress listener are attached only after this call.
            pipeline.startDecoding(configs, renderer.getVideoSurface(), eglCore.getContext());

            // Each callback that produces a frame multiplies its microsecond time by 1000, because
            // EGL presentation times are in nanoseconds. For example, 33,333 µs becomes 33,333,000
            // ns before swapBuffers submits the frame.
            pipeline.setDecoderCallback(new SegmentDecoder.DecoderCallback() {
                @Override
                public void onAdd(int texId, int texIndex) {
                    renderer.addTexture(texId, texIndex);
                }

                @Override
                public void onRemove(int texIndex) {
                    renderer.removeTexture(texIndex);
                }

                @Override
                public void onMix(int texIndex, long presentationTimeUs) {
                    renderer.drawTexture(texIndex, false, false, false, presentationTimeUs);
                    eglCore.setPresentationTime(presentationTimeUs * 1000L);
                    eglCore.swapBuffers();
                }

                @Override
                public void onMixProgress(int mixProgress, long presentationTimeUs) {
                    renderer.setMixProgress(mixProgress);
                    eglCore.setPresentationTime(presentationTimeUs * 1000L);
                    eglCore.swapBuffers();
                }

                @Override
                public void onPosition(long position) {
                    // A frame is drawn and submitted for a position only once the renderer reports
                    // ready. Otherwise that position produces no frame.
                    if (renderer.isReady()) {
                        renderer.setTimestamp(position);
                        eglCore.setPresentationTime(position * 1000L);
                        eglCore.swapBuffers();
                    }
                }

                @Override
                public void onEnd() {
                    // The end of decoding becomes the end of input for the encoder.
                    pipeline.signalEndOfInput();
                }

                @Override
                public void onSegmentChanged(ExportConfig last, ExportConfig next) {
                    renderer.isReady();
                    // Applies the same per-segment settings as the initial setup from
                    // configs.get(0), including the (null, -1) background, so the two blocks must
                    // change together.
                    renderer.setEncoder(next.getEncoder());
                    renderer.setRotation(next.getRotation());
                    renderer.setFlipVertical(next.isFlipVertical());
                    renderer.setFlipHorizontal(next.isFlipHorizontal());
                    renderer.setSourceSize(next.getOutputSize());
                    if (next.getBackground() != null) {
                        renderer.setBackground(next.getBackground().first, next.getBackground().second);
                    } else {
                        renderer.setBackground(null, -1);
                    }
                    renderer.setDecoration(next.getOverlayBitmap());
                    renderer.setMosaic(next.getFilters());
                    renderer.setColorMatrix(next.getColorMatrix());
                    renderer.setTransform(next.getTransform());
                }
            });

            //run the decoding.
            pipeline.setProgressListener(new VideoExporter.ProgressListener() {
                @Override
                public void onProgress(double progress) {
                    // With no listener set, progress from the pipeline is dropped.
                    if (progressListener != null) {
                        progressListener.onProgress(progress);
                    }
                }
            });
            pipeline.runExport();

            // The muxer is stopped and the descriptor closed here only when the export was not
            // cancelled; the finally below releases both on every other way out.
            if (!pipeline.isCancelled()) {
                // Stopping the muxer finishes writing the MP4 file. It is reached only when
                // runExport returned without a cancel.
                muxer.stop();
                if (fd != null) {
                    fd.close();
                }
            }
        } finally {
            // Resources are released in order: the EGL surface, the renderer, the pipeline, the
            // audio source, then the muxer. A RuntimeException skips every later release and is
            // logged, not rethrown. The descriptor is closed last.
            try {
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                if (pipeline != null) {
                    pipeline.release();
                }
                if (source != null) {
                    source.release();
                }
                if (muxer != null) {
                    muxer.release();
                }
            } catch (RuntimeException e) {
                logger.error("Mp4CodecEngine", "Could not shutdown mediaExtractor, codecs and mediaMuxer pipeline.", e);
            }
            if (fd != null) {
                fd.close();
            }
        }
    }

    @Override
    public boolean isCancelled() {
        // Also reports cancelled when there is no pipeline.
        return pipeline == null || pipeline.isCancelled();
    }
}
