package com.dalnolin.mediakit.decoder;

import android.net.Uri;

/**
 * Immutable description of one clip. Positions are in microseconds: startPosition goes straight to
 * MediaExtractor.seekTo, and TextDecoder compares endPosition with a microsecond timeline.
 */
public class TrackItem {

    public final Uri uri;
    public final long startPosition;
    public final long clipDuration;
    public final long totalDuration;
    public final long endPosition;
    public final boolean looping;
    /**
     * The array is stored and returned as given, so changing it after build changes the item. The
     * order is offsetX, offsetY, scaleX, scaleY, rotation.
     */
    public final float[] transform;
    public final boolean flipped;

    public TrackItem(Uri uri, long startPosition, long clipDuration, long totalDuration, long endPosition,
                     boolean looping, float[] transform, boolean flipped) {
        this.uri = uri;
        this.startPosition = startPosition;
        this.clipDuration = clipDuration;
        this.totalDuration = totalDuration;
        this.endPosition = endPosition;
        this.looping = looping;
        this.transform = transform;
        this.flipped = flipped;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public float[] getTransform() {
        return transform;
    }

    public long getClipDuration() {
        return clipDuration;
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

    public boolean getFlipped() {
        return flipped;
    }

    public static class TrackItemBuilder {

        public Uri uri;
        public long startPosition = 0;
        public boolean flipped;
        /**
         * -1 for clipDuration and endPosition is the unset default. uri defaults to null, and
         * build does not check it.
         */
        public long clipDuration = -1;
        public long totalDuration = 0;
        public float[] transform = new float[]{0, 0, 0, 0, 0};
        public long endPosition = -1;
        public boolean looping = false;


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


        public TrackItem build() {
            return new TrackItem(uri, startPosition, clipDuration, totalDuration, endPosition,
                    looping, transform, flipped);
        }


        public TrackItemBuilder setTotalDuration(long durationPosition) {
            this.totalDuration = durationPosition;
            return this;
        }

        public TrackItemBuilder setFlipped(boolean flipped) {
            this.flipped = flipped;
            return this;
        }


        public TrackItemBuilder setClipDuration(long duration) {
            this.clipDuration = duration;
            return this;
        }

        public TrackItemBuilder setStartPosition(long startPosition) {
            this.startPosition = startPosition;
            return this;
        }
    }

}
