/*
 * enqueue puts the request into a single slot and schedules a task only when the slot was empty.
 * The task takes the newest request and reads that frame through FrameQueue.frameAt at the
 * requested size. It then passes the bitmap, possibly null, to the current callback on the
 * executor thread.
 */
package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.render.gl.GlMediaItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the frame of an item at a position (ms) in the background and hands it to the bitmap
 * callback set last. Only the latest request is read; older pending ones are dropped.
 */
public class TextureQueue {
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicReference<Pair<GlMediaItem, Pair<Size, Long>>> latest = new AtomicReference<>();
    private volatile BitmapCallback callback;

    public TextureQueue(Context context) {
        this.context = context;
    }

    public void enqueue(Pair<GlMediaItem, Pair<Size, Long>> request) {
        if (latest.getAndSet(request) == null) {
            executor.execute(() -> {
                Pair<GlMediaItem, Pair<Size, Long>> next = latest.getAndSet(null);
                // Positions are in ms and frameAt takes µs; aspect 0 keeps the height given in the
                // size.
                Bitmap bitmap = FrameQueue.frameAt(context, next.first.getMediaUri(), next.second.second * 1000L, next.second.first, 0);
                // The callback is read once, so one cleared in between is never called.
                BitmapCallback current = callback;
                if (current != null) {
                    current.onBitmap(bitmap);
                }
            });
        }
    }

    public void setBitmapCallback(BitmapCallback callback) {
        this.callback = callback;
    }
}
