/*
 * Gathers each encoder's output format, adds all of them to the MediaMuxer in one pass and starts
 * it, then routes samples by TrackType to the muxer's track index. The expected call order is
 * expectTrack or setOutputFormat, then start, then writeSampleData, then stop. Each start call
 * does nothing until every expected format is in. The state only moves from IDLE to STARTED to
 * STOPPED. Once STOPPED, writes are dropped and further stop calls do nothing.
 */
package com.dalnolin.mediakit.compose;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dalnolin.mediakit.log.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shares one MediaMuxer between the video and the audio encoder. MediaMuxer takes no track once
 * started, so start() holds it until every expected track has its format, and samples written
 * meanwhile are copied and written once it has started. A track is expected once expectTrack or
 * setOutputFormat names it. Methods are synchronized: the encoders drain on different threads.
 */
public class MediaMuxerWrapper2 {
    /**
     * state is -1 after stop, so it is never mistaken for IDLE or STARTED.
     */
    public static final int STATE_IDLE = 0, STATE_STARTED = 1, STATE_STOPPED = -1;
    private static final String TAG = "MediaMuxerWrapper2";

    private final MediaMuxer muxer;
    private final Logger logger;
    private final Set<TrackType> expected = EnumSet.noneOf(TrackType.class);
    private final Map<TrackType, MediaFormat> formats = new EnumMap<>(TrackType.class);
    private final Map<TrackType, Integer> tracks = new EnumMap<>(TrackType.class);
    /**
     * Each entry is {TrackType, direct ByteBuffer copy, BufferInfo with offset 0}, kept in arrival
     * order.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private int state = STATE_IDLE;

    public MediaMuxerWrapper2(MediaMuxer muxer, Logger logger) {
        this.muxer = muxer;
        this.logger = logger;
    }

    public synchronized void expectTrack(TrackType type) {
        expected.add(type);
    }

    public synchronized void setOutputFormat(TrackType type, MediaFormat format) {
        expected.add(type);
        formats.put(type, format);
    }

    public void addTrack(TrackType type, MediaFormat format) {
        setOutputFormat(type, format);
    }

    public synchronized void start() {
        // Example: with VIDEO and AUDIO expected and only the video format set, this returns
        // without effect; a later start once the audio format is set starts the muxer.
        if (state == STATE_IDLE && formats.keySet().containsAll(expected)) {
            startMuxer();
        }
    }

    private void startMuxer() {
        for (Map.Entry<TrackType, MediaFormat> entry : formats.entrySet()) {
            // EnumMap iterates in declaration order, so VIDEO is added before AUDIO.
            tracks.put(entry.getKey(), muxer.addTrack(entry.getValue()));
        }
        muxer.start();
        state = STATE_STARTED;
        logger.info(TAG, "Muxer started with " + tracks.keySet() + ", writing " + pending.size() + " held samples");
        // Held samples can only be written now, because writeSampleData needs a started muxer.
        for (Object[] sample : pending) {
            muxer.writeSampleData(tracks.get((TrackType) sample[0]), (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
        }
        pending.clear();
    }

    public synchronized void writeSampleData(TrackType type, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (state == STATE_STARTED) {
            muxer.writeSampleData(tracks.get(type), data, info);
        } else if (state == STATE_IDLE) {
            // The sample is copied because the encoder may reuse its buffer after this returns.
            // Example: offset 16, size 1000 copies bytes 16..1015 into a 1000-byte buffer. This
            // changes the caller's position and limit.
            ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
            data.position(info.offset).limit(info.offset + info.size);
            copy.put(data).flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            pending.add(new Object[]{type, copy, copyInfo});
        }
    }

    /**
     * Finishes the file. A track that never got its format is left out rather than losing the
     * others.
     */
    public synchronized void stop() {
        // If at least one format is known, the muxer starts with those tracks and flushes held
        // samples. If none is known, it never starts and is only released.
        if (state == STATE_IDLE && !formats.isEmpty()) {
            startMuxer();
        }
        if (state == STATE_STARTED) {
            muxer.stop();
        }
        // This guard keeps release to a single call across repeated stop or release calls.
        if (state != STATE_STOPPED) {
            muxer.release();
        }
        state = STATE_STOPPED;
    }

    /**
     * Same as stop, so either call finishes and releases the muxer.
     */
    public void release() {
        stop();
    }

    public synchronized int getState() {
        return state;
    }
}
