/*
 * Holds the fixed settings of one clip on a timeline: its uri, the start position the decoder
 * seeks to, trim and end points, where it starts on the timeline, a looping flag, a five-value
 * transform and a base flag. All fields are final and set once by the constructor, and
 * TrackItemBuilder supplies defaults and builds one. The transform array is stored as given, not
 * copied.
 */
package com.dalnolin.mediakit.decoder;

import android.net.Uri;

public class TrackItem {

    public final Uri uri;
    /**
     * Decoder.open passes this to MediaExtractor.seekTo, which takes microseconds.
     */
    public final long startPosition;
    public final long trimEnd;
    public final long timelineStart;
    public final long endPosition;
    public final boolean looping;
    /**
     * Order is offsetX, offsetY, scaleX, scaleY, rotation, as setTransform fills it; Decoder hands
     * it to the renderer.
     */
    public final float[] transform;
    public final boolean base;

    public TrackItem(Uri uri, long startPosition, long trimEnd, long timelineStart, long endPosition,
                     boolean looping, float[] transform, boolean base) {
        this.uri = uri;
        this.startPosition = startPosition;
        this.trimEnd = trimEnd;
        this.timelineStart = timelineStart;
        this.endPosition = endPosition;
        this.looping = looping;
        this.transform = transform;
        this.base = base;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public long getTimelineStart() {
        return timelineStart;
    }

    public float[] getTransform() {
        return transform;
    }

    public long getTrimEnd() {
        return trimEnd;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean getLooping() {
        return looping;
    }

    public boolean isBase() {
        return base;
    }

    public static class TrackItemBuilder {

        public Uri uri;
        public long startPosition = 0;
        public boolean base;
        /**
         * -1 for trimEnd and endPosition is the unset default. uri defaults to null, and
         * build does not check it.
         */
        public long trimEnd = -1;
        public long timelineStart = 0;
        /**
         * The default is all zeros, both scales included.
         */
        public float[] transform = new float[]{0, 0, 0, 0, 0};
        public long endPosition = -1;
        public boolean looping = false;


        /**
         * Makes a new array on each call, so items already built keep their values.
         */
        public TrackItemBuilder setTransform(float offsetX, float offsetY, float scaleX, float scaleY,
                                             float rotation) {
            transform = new float[]{offsetX, offsetY, scaleX, scaleY, rotation};
            return this;
        }

        public TrackItemBuilder setEndPosition(long endPosition) {
            this.endPosition = endPosition;
            return this;
        }

        public TrackItemBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public TrackItemBuilder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }


        /**
         * Passes the builder's current transform array, so two items built without a setTransform
         * between them share one array.
         */
        public TrackItem build() {
            return new TrackItem(uri, startPosition, trimEnd, timelineStart, endPosition,
                    looping, transform, base);
        }


        public TrackItemBuilder setTimelineStart(long timelineStart) {
            this.timelineStart = timelineStart;
            return this;
        }

        public TrackItemBuilder setBase(boolean base) {
            this.base = base;
            return this;
        }


        public TrackItemBuilder setTrimEnd(long trimEnd) {
            this.trimEnd = trimEnd;
            return this;
        }

        public TrackItemBuilder setStartPosition(long startPosition) {
            this.startPosition = startPosition;
            return this;
        }
    }

}
