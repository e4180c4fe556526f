/*
 * For each request, save() works out the item's clip range. frameAt then reads the frame at each
 * end and fits it into the requested size, and write() stores it as a JPEG and recycles it.
 * enqueue only schedules save on the single-thread executor, so saves never overlap and finish in
 * the order they were queued. A later save for the same media id overwrites the earlier files.
 */
package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.filter.FilterParams;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the first and last frame of each queued item, at its clip ends, to
 * externalCache/frame_cache/frame_[mediaId]_head.jpg and _tail.jpg, where transitions read them.
 * Requests are (item, (size, aspect)) and run in order on one background thread.
 */
public class FrameQueue {
    protected final Context context;
    /**
     * A single thread, shared with subclasses, so writes to the same file name never overlap.
     */
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FrameQueue(Context context) {
        this.context = context;
    }

    public void enqueue(Pair<GlMediaItem, Pair<Size, Float>> request) {
        executor.execute(() -> save(request));
    }

    protected void save(Pair<GlMediaItem, Pair<Size, Float>> request) {
        GlMediaItem item = request.first;
        // The default range is the whole media, and a clip config narrows it within 0 and the
        // duration. For example, a 2000 to 15000 ms clip on a 10000 ms file reads frames at 2000
        // and 10000 ms.
        long startMs = 0, endMs = MediaUtils.getDuration(context, item.getMediaUri());
        if (item.getConfig() != null && item.getConfig().getConfigs().get(GlFilterType.EDITOR_CLIP) != null) {
            FilterParams.ClipConfig clip = (FilterParams.ClipConfig) item.getConfig().getConfigs().get(GlFilterType.EDITOR_CLIP);
            startMs = Math.max(clip.getStartMs(), 0);
            endMs = Math.min(clip.getEndMs(), endMs);
        }
        File dir = new File(context.getExternalCacheDir(), "frame_cache");
        dir.mkdirs();
        // Positions are in ms and frameAt takes µs, hence the factor 1000.
        write(frameAt(context, item.getMediaUri(), startMs * 1000L, request.second.first, request.second.second),
                new File(dir, "frame_" + item.getMediaId() + "_head.jpg"));
        write(frameAt(context, item.getMediaUri(), endMs * 1000L, request.second.first, request.second.second),
                new File(dir, "frame_" + item.getMediaId() + "_tail.jpg"));
    }

    private static void write(Bitmap bitmap, File file) {
        // With no frame, no file is written, so a file from an earlier save stays in place.
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException ignored) {
            // a missing frame only means no transition picture
        }
        // The bitmap is recycled even when the write failed, since no caller gets it back.
        bitmap.recycle();
    }

    /**
     * The frame at timeUs scaled into size, centred on a black canvas of the given aspect (the
     * frame's own when aspect is not positive or is the "no canvas" sentinel). Null when the
     * frame can't be read.
     */
    static Bitmap frameAt(Context context, Uri uri, long timeUs, Size size, float aspect) {
        Bitmap frame;
        if (MediaUtils.getMimeType(context, uri).startsWith("image/")) {
            // Images are decoded from the URI path, so this branch needs a file URI.
            frame = BitmapFactory.decodeFile(uri.getPath());
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                // OPTION_CLOSEST asks for the frame nearest the time, not only the nearest sync
                // frame.
                frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
            } catch (RuntimeException e) {
                frame = null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }
        if (frame == null) {
            return null;
        }
        int width = size.getWidth(), height = size.getHeight();
        // Values in this range set the height from the width; 0, negative values and values from
        // 1e9 up keep the height of size. A 720x1280 size with aspect 1.0 becomes 720x720.
        if (aspect > 0 && aspect < 1e9f) {
            height = Math.round(width / aspect);
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The smaller ratio wins so that the whole frame fits. A 1920x1080 frame in 720x720 scales
        // by 0.375 to 720x405 and is drawn from y 157 to 562, leaving bars above and below.
        float scale = Math.min(width / (float) frame.getWidth(), height / (float) frame.getHeight());
        int w = Math.round(frame.getWidth() * scale), h = Math.round(frame.getHeight() * scale);
        new Canvas(out).drawBitmap(frame, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        frame.recycle();
        return out;
    }
}
