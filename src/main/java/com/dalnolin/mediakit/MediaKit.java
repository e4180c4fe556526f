/*
 * Serves as one shared entry point to a single media composer, set at construction to produce AVC
 * video, for filtered composition, re-encoding, cover setting, image-to-video and reversal jobs.
 * Each job method hands the composer its sources, then an output path or URI, then starts the
 * operation, so every job overwrites the settings of the previous one on the same composer.
 * Composer progress, completion, failure and cancellation events are relayed to listeners held in
 * a concurrent queue, which can change while events are being dispatched.
 */
package com.dalnolin.mediakit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalnolin.mediakit.compose.MediaComposer;
import com.dalnolin.mediakit.compose.MimeType;
import com.dalnolin.mediakit.filter.FilterParams;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterListener;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MediaKit {
    private static final String TAG = "MediaKit";
    /**
     * Lazily created by instance and then shared by every caller.
     */
    private static MediaKit mediaKit;
    private Context context;
    private Logger logger;
    private MediaComposer mp4Codec;
    /**
     * ConcurrentLinkedQueue rejects null elements, so adding a null listener throws
     * NullPointerException; its weakly consistent iteration lets listeners be added or removed
     * during a callback without ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<GlFilterListener> listeners = new ConcurrentLinkedQueue<>();

    private MediaKit(Context context) {
        this.context = context;
        this.logger = new DefaultLogger();
        this.mp4Codec = new MediaComposer();
        // Set before the callback and before any job can start, so all operations run through this
        // composer target AVC output.
        this.mp4Codec.setOutputMimeType(MimeType.AVC);
        // Forwards composer events to every registered render listener
        this.mp4Codec.setCallback(new MediaComposer.Callback() {
            @Override
            public void onCanceled() {
                // Listeners are notified in registration order, and a listener added twice
                // receives each event twice.
                for (GlFilterListener glFilterListener : MediaKit.this.listeners) {
                    if (glFilterListener != null) {
                        glFilterListener.onCanceled();
                    }
                }
            }

            @Override
            public void onCompleted() {
                for (GlFilterListener glFilterListener : MediaKit.this.listeners) {
                    if (glFilterListener != null) {
                        glFilterListener.onCompleted();
                    }
                }
            }

            @Override
            public void onFailed(Exception exc) {
                for (GlFilterListener glFilterListener : MediaKit.this.listeners) {
                    if (glFilterListener != null) {
                        glFilterListener.onFailed(exc);
                    }
                }
            }

            @Override
            public void onProgress(double progress) {
                for (GlFilterListener glFilterListener : MediaKit.this.listeners) {
                    if (glFilterListener != null) {
                        glFilterListener.onProgress(progress);
                    }
                }
            }
        });
        // Library identification is logged only when the singleton is first built.
        printVersion();
    }

    /**
     * The first call stores its context for good; later calls return the same instance and ignore
     * their argument, so every setSources call uses the first context.
     */
    public static MediaKit instance(Context context) {
        if (mediaKit == null) {
            mediaKit = new MediaKit(context);
        }
        return mediaKit;
    }

    private void printVersion() {
        StringBuilder sb = new StringBuilder();
        sb.append("Library info >>> \n");
        sb.append("==========================================\n");
        sb.append("Package name: com.dalnolin.mediakit\n");
        sb.append("Build type: release\n");
        sb.append("Version code: 75\n");
        sb.append("Version name: 0.0.0.75\n");
        sb.append("==========================================\n");
        // Logged at info level with fixed text, independent of the runtime state.
        Log.i(TAG, sb.toString());
    }

    public void addRenderListener(GlFilterListener glFilterListener) {
        this.listeners.add(glFilterListener);
    }

    public void clearRenderListeners() {
        this.listeners.clear();
    }

    /**
     * Removes a single occurrence matched by equals; a listener that was never added is ignored.
     */
    public void removeRenderListener(GlFilterListener glFilterListener) {
        this.listeners.remove(glFilterListener);
    }

    /**
     * A null list throws NullPointerException; each item is logged in a separate entry, in list
     * order.
     */
    public void dumpFilters(List<GlMediaItem> list) {
        for (GlMediaItem item : list) {
            dumpFilter(item.getMediaId(), item.getConfig());
        }
    }

    public void dumpFilter(String mediaId, GlFilterConfig config) {
        StringBuilder sb = new StringBuilder();
        sb.append("Set filter for media: ");
        sb.append(mediaId);
        sb.append("\n");
        // A null config or an empty map logs the media id followed by NA; a map with two entries
        // instead logs two lines of the form type: params, using toString and the map's iteration
        // order.
        if (config != null && config.getConfigs().size() > 0) {
            for (Map.Entry<GlFilterType, FilterParams> entry : config.getConfigs().entrySet()) {
                sb.append(entry.getKey());
                sb.append(": ");
                sb.append(entry.getValue());
                sb.append("\n");
            }
        } else {
            sb.append("NA");
            sb.append("\n");
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * Filters are logged before the job starts, so the log shows the configuration the job was
     * started with.
     */
    public void setFilter(List<GlMediaItem> sources, String outputPath) {
        dumpFilters(sources);
        // Sources are set before the destination and before composeMedia starts, so the composer
        // never starts with values left over from an earlier call.
        this.mp4Codec.setSources(this.context, sources);
        this.mp4Codec.setOutputPath(outputPath);
        this.mp4Codec.composeMedia();
    }

    /**
     * Same sequence as the path overload, with the output given as a URI.
     */
    public void setFilter(List<GlMediaItem> sources, Uri uri) {
        dumpFilters(sources);
        this.mp4Codec.setSources(this.context, sources);
        this.mp4Codec.setOutputUri(uri);
        this.mp4Codec.composeMedia();
    }

    /**
     * The single source is wrapped in an immutable one-element list and run through reencode
     * instead of composeMedia, with no filter logging.
     */
    public void snapAudio(GlMediaItem source, String outputPath) {
        this.mp4Codec.setSources(this.context, Collections.singletonList(source));
        this.mp4Codec.setOutputPath(outputPath);
        this.mp4Codec.reencode();
    }

    public void snapAudio(GlMediaItem source, Uri uri) {
        this.mp4Codec.setSources(this.context, Collections.singletonList(source));
        this.mp4Codec.setOutputUri(uri);
        this.mp4Codec.reencode();
    }

    /**
     * Builds an item with only its media URI set; every other builder field keeps its default.
     */
    public void snapAudio(Uri inputFile, String outputPath) {
        snapAudio(new GlMediaItem.Builder().setMediaUri(inputFile).build(), outputPath);
    }

    public void snapAudio(Uri inputFile, Uri uri) {
        snapAudio(new GlMediaItem.Builder().setMediaUri(inputFile).build(), uri);
    }

    /**
     * The cover URI goes straight to convertTo; output can only be given as a file path here.
     */
    public void setVideoCover(GlMediaItem videoSource, Uri cover, String outputPath) {
        this.mp4Codec.setSources(this.context, Collections.singletonList(videoSource));
        this.mp4Codec.setOutputPath(outputPath);
        this.mp4Codec.convertTo(cover);
    }

    public void setVideoCover(Uri inputFile, Uri cover, String outputPath) {
        setVideoCover(new GlMediaItem.Builder().setMediaUri(inputFile).build(), cover, outputPath);
    }

    /**
     * One source only, so an image-to-video job always works on a single item.
     */
    public void image2Video(GlMediaItem source, String outputPath, long duration) {
        this.mp4Codec.setSources(this.context, Collections.singletonList(source));
        this.mp4Codec.setOutputPath(outputPath);
        // The duration is passed to image2Video unchanged.
        this.mp4Codec.image2Video(duration);
    }

    public void image2Video(GlMediaItem source, Uri uri, long duration) {
        this.mp4Codec.setSources(this.context, Collections.singletonList(source));
        this.mp4Codec.setOutputUri(uri);
        this.mp4Codec.image2Video(duration);
    }

    public void image2Video(Uri inputFile, String outputPath, long duration) {
        image2Video(new GlMediaItem.Builder().setMediaUri(inputFile).build(), outputPath, duration);
    }

    public void image2Video(Uri inputFile, Uri uri, long duration) {
        image2Video(new GlMediaItem.Builder().setMediaUri(inputFile).build(), uri, duration);
    }

    /**
     * Same source-then-output-then-start order as the other jobs, ending in reverseVideo.
     */
    public void reverseVideo(GlMediaItem source, String outputPath) {
        this.mp4Codec.setSources(this.context, Collections.singletonList(source));
        this.mp4Codec.setOutputPath(outputPath);
        this.mp4Codec.reverseVideo();
    }

    public void reverseVideo(GlMediaItem source, Uri uri) {
        this.mp4Codec.setSources(this.context, Collections.singletonList(source));
        this.mp4Codec.setOutputUri(uri);
        this.mp4Codec.reverseVideo();
    }

    public void reverseVideo(Uri inputFile, String outputPath) {
        reverseVideo(new GlMediaItem.Builder().setMediaUri(inputFile).build(), outputPath);
    }

    public void reverseVideo(Uri inputFile, Uri uri) {
        reverseVideo(new GlMediaItem.Builder().setMediaUri(inputFile).build(), uri);
    }

    /**
     * Acts on the single shared composer, whichever method started its current job.
     */
    public void cancel() {
        this.mp4Codec.cancel();
    }
}
