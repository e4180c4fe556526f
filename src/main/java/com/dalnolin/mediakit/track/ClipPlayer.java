/*
 * prepare() opens one TrackProcessor per clip, seekTo() positions them all, and start() runs them
 * one after another on a thread named ClipPlayer, each feeding onSample. onSample widens each
 * buffer to stereo and forwards it. A return of 1 or the stopped flag cancels every processor, and
 * release() waits for the thread before it releases the processors.
 */
package com.dalnolin.mediakit.track;

import android.content.Context;
import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decodes its clips one after another on its own thread, through TrackProcessor (44100 Hz, gain
 * = clip volume, silent outside the clip's range), and hands the PCM to the listener as 44100 Hz
 * stereo, with each clip's own presentation times.
 */
public class ClipPlayer implements TrackProcessor.ProcessorListener {
    public interface Listener {
        /** Returns 1 when no more samples are wanted. */
        int onDecodedBuffer(ByteBuffer data, MediaCodec.BufferInfo info);

        void onEndOfStream();
    }

    /**
     * Copy-on-write, so stop() can walk the list from another thread while the player thread
     * iterates it.
     */
    public final List<TrackProcessor> processors = new CopyOnWriteArrayList<>();
    public Listener listener;
    public Thread thread;
    public volatile boolean stopped;

    public void prepare(Context context, List<Clip> clips) throws IOException {
        for (Clip clip : clips) {
            TrackProcessor processor = new TrackProcessor(context, clip);
            processor.openSource();
            processor.setListener(this);
            processors.add(processor);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        thread = new Thread(() -> {
            for (TrackProcessor processor : processors) {
                // stopped is checked between clips; a clip already running is told to stop through
                // cancel() in stop().
                if (stopped) {
                    return;
                }
                processor.startCodec();
                processor.runToEnd();
            }
            // End of stream is reported only when no stop came during the run.
            if (!stopped && listener != null) {
                listener.onEndOfStream();
            }
        }, "ClipPlayer");
        thread.start();
    }

    @Override
    public void onSample(Clip clip, TrackProcessor processor, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // duplicate() leaves the processor's buffer position untouched. Each 16-bit sample is
        // written twice, so 1024 samples (2048 bytes) become 4096 bytes.
        ShortBuffer mono = buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        ByteBuffer stereo = ByteBuffer.allocate(mono.remaining() * 4).order(ByteOrder.nativeOrder());
        while (mono.hasRemaining()) {
            short sample = mono.get();
            stereo.putShort(sample).putShort(sample);
        }
        stereo.flip();
        // Offset and size now describe the stereo buffer; the time and flags stay those of the
        // clip's sample.
        info.set(0, stereo.remaining(), info.presentationTimeUs, info.flags);
        if (stopped || listener == null || listener.onDecodedBuffer(stereo, info) == 1) {
            stop();
        }
    }

    @Override
    public void onFinished(Clip clip, TrackProcessor processor) {
    }

    /** Moves every clip to the position, in µs of the clips' own time. */
    public void seekTo(long positionUs) {
        for (TrackProcessor processor : processors) {
            processor.seekTo(positionUs);
        }
    }

    public void stop() {
        stopped = true;
        for (TrackProcessor processor : processors) {
            processor.cancel();
        }
    }

    public void release() {
        stop();
        // A thread joining itself would never return, so a release called from a listener callback
        // skips the wait.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }
        for (TrackProcessor processor : processors) {
            processor.release();
        }
    }
}
