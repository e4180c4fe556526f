/*
 * Overrides enqueue to coalesce requests: one that arrives while another is pending replaces it,
 * whatever its item, and only one save is scheduled for the pending slot.
 */
package com.dalnolin.mediakit.queue;

import android.content.Context;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.render.gl.GlMediaItem;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A FrameQueue that keeps only the latest request: repeated filter edits of an item write its
 * frames once, from the last config.
 */
public class OnceQueue extends FrameQueue {
    private final AtomicReference<Pair<GlMediaItem, Pair<Size, Float>>> latest = new AtomicReference<>();

    public OnceQueue(Context context) {
        super(context);
    }

    @Override
    public void enqueue(Pair<GlMediaItem, Pair<Size, Float>> request) {
        // A null previous value means no task is waiting, so one is scheduled. That task empties
        // the slot and saves whatever it finds: three enqueues before it runs save only the third.
        if (latest.getAndSet(request) == null) {
            executor.execute(() -> save(latest.getAndSet(null)));
        }
    }
}
