package com.dalnolin.mediakit.track;

import android.net.Uri;

/**
 * Describes one source segment. TrackProcessor seeks the extractor to startTime and compares it
 * with presentation times, so there startTime and endTime are in microseconds.
 */
public class Clip {

    public final Uri uri;
    /**
     * The builder default is 1. At 0 or below, TrackProcessor decodes nothing and emits silence
     * instead.
     */
    public final float speed;
    public final long startTime;
    /**
     * -1, the builder default, means no upper limit in TrackProcessor.
     */
    public final long endTime;
    public final long clipStart;
    public final long clipEnd;
    public final boolean reverse;
    public final boolean muted;

    public Clip(Uri uri, float speed, long startTime, long endTime, long clipStart, long clipEnd, boolean reverse, boolean muted) {

        this.uri = uri;
        this.speed = speed;
        this.startTime = startTime;
        this.endTime = endTime;
        this.clipStart = clipStart;
        this.clipEnd = clipEnd;
        this.reverse = reverse;
        this.muted = muted;
    }

    public long getClipEnd() {
        return clipEnd;
    }

    public long getClipStart() {
        return clipStart;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public Uri getUri() {
        return uri;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Unset values keep these defaults, and uri stays null unless it is set.
     */
    public static class ClipBuilder {
        public Uri uri;
        public float speed = 1f;
        public long startTime = 0;
        public long endTime = -1;
        public long clipStart = 0;
        public long clipEnd = -1;
        public boolean reverse;
        public boolean muted;

        public ClipBuilder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public ClipBuilder setClipEnd(long clipEnd) {
            this.clipEnd = clipEnd;
            return this;
        }

        public ClipBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public ClipBuilder setReverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        public Clip build() {
            return new Clip(uri, speed, startTime, endTime, clipStart, clipEnd, reverse, muted);
        }

        public ClipBuilder setClipStart(long clipStart) {
            this.clipStart = clipStart;
            return this;
        }

        public ClipBuilder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public ClipBuilder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public ClipBuilder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }
    }
}
