package com.dalnolin.mediakit.compose;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.MediaExtractor;
import android.net.Uri;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import androidx.annotation.Nullable;

import com.dalnolin.mediakit.decoder.TrackItem;
import com.dalnolin.mediakit.filter.Encoder;
import com.dalnolin.mediakit.extractor.TextTrackItem;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.track.Clip;

import java.util.List;

/**
 * Holds one export's settings in final fields, but only the references are final. Lists, arrays,
 * bitmaps and extractors are kept as passed, so later changes to them show up here.
 */
public final class ExportConfig {
    @Nullable
    public final String path;
    @Nullable
    public final Uri uri;
    @Nullable
    public final MediaExtractor audioExtractor;
    @Nullable
    public final MediaExtractor videoExtractor;
    @Nullable
    public final Encoder encoder;
    @Nullable
    public final Size outputSize;
    public final boolean loop;
    public final boolean mute;
    public final boolean mirror;
    public final int rotation;
    public final long duration;
    public final float speed;
    public final boolean stabilize;
    /**
     * The builder leaves trimStart at 0 and trimEnd at -1 unless setTrim is called, so readers
     * must allow an end of -1.
     */
    public final long trimStart, trimEnd;
    /**
     * When set through the builder, this holds exactly nine values in the order passed to
     * setColorMatrix; otherwise it may be null.
     */
    public final float[] colorMatrix;
    /**
     * When set through the builder, this holds exactly five values; otherwise it may be null.
     */
    public final float[] colorCurve;
    @Nullable
    public final Pair<Bitmap, Integer> watermark;
    public final Bitmap overlayBitmap;
    @Nullable
    public final List<Pair<Float, Range<Long>>> speedSegments;
    @Nullable
    public final List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters;
    @Nullable
    public final List<TrackItem> videoEffects;
    @Nullable
    public final List<TextTrackItem> audioEffects;
    @Nullable
    public final List<Clip> clips;
    public final String name;

    /**
     * Stores each argument as given, with no validation or copying. Nullable arguments may stay
     * null, and their getters then return null.
     */
    public ExportConfig(@Nullable String path, @Nullable Uri inputUri,
                         @Nullable MediaExtractor audioExtractor, @Nullable MediaExtractor videoExtractor,
                         @Nullable Encoder encoder, @Nullable Size outputSize,
                         long duration, float speed, int rotation,
                         boolean loop, boolean mute, @Nullable List<Pair<Float, Range<Long>>> speedSegments,
                         long trimStart, long trimEnd, boolean mirror, boolean stabilize,
                         @Nullable Pair<Bitmap, Integer> watermark,
                         Bitmap overlayBitmap,
                         @Nullable List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters,
                         float[] colorMatrix, float[] colorCurve,
                         @Nullable List<Clip> clips,
                         @Nullable List<TrackItem> videoEffects,
                         @Nullable List<TextTrackItem> audioEffects,
                         @Nullable String name) {
        this.path = path;
        this.uri = inputUri;
        this.audioExtractor = audioExtractor;
        this.videoExtractor = videoExtractor;
        this.encoder = encoder;
        this.outputSize = outputSize;
        this.duration = duration;
        this.speed = speed;
        this.stabilize = stabilize;
        this.rotation = rotation;
        this.loop = loop;
        this.mute = mute;
        this.speedSegments = speedSegments;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.mirror = mirror;
        this.watermark = watermark;
        this.overlayBitmap = overlayBitmap;
        this.filters = filters;
        this.colorMatrix = colorMatrix;
        this.colorCurve = colorCurve;
        this.clips = clips;
        this.videoEffects = videoEffects;
        this.audioEffects = audioEffects;
        this.name = name;
    }

    public MediaExtractor getAudioExtractor() {
        return audioExtractor;
    }

    public List<Clip> getClips() {
        return clips;
    }

    public Pair<Bitmap, Integer> getWatermark() {
        return watermark;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself, so writing into it changes this config.
     */
    public float[] getColorMatrix() {
        return colorMatrix;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    public long getDuration() {
        return duration;
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isLoop() {
        return loop;
    }

    public Size getOutputSize() {
        return outputSize;
    }

    public String getPath() {
        return path;
    }

    public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> getFilters() {
        return filters;
    }

    public boolean isMirror() {
        return mirror;
    }

    public int getRotation() {
        return rotation;
    }

    public List<Pair<Float, Range<Long>>> getSpeedSegments() {
        return speedSegments;
    }

    public List<TextTrackItem> getAudioEffects() {
        return audioEffects;
    }

    /**
     * Like getColorMatrix, this returns the stored array, not a copy.
     */
    public float[] getColorCurve() {
        return colorCurve;
    }

    public long getTrimEnd() {
        return trimEnd;
    }

    public long getTrimStart() {
        return trimStart;
    }

    public MediaExtractor getVideoExtractor() {
        return videoExtractor;
    }

    public List<TrackItem> getVideoEffects() {
        return videoEffects;
    }

    /**
     * The fields are public and can be set directly, bypassing the setters. build reads them at
     * call time, so configs built from one builder share its lists and bitmaps. The array setters
     * allocate on each call, so a later call does not alter an earlier config.
     */
    public static final class ExportBuilder {
        public String path;
        public MediaExtractor audioExtractor;
        public MediaExtractor videoExtractor;
        public Uri uri;
        public Encoder encoder;
        public Size outputSize;
        public long duration;
        public boolean loop = false;
        public boolean mute = false;
        public long trimStart = 0, trimEnd = -1;
        public List<Pair<Float, Range<Long>>> speedSegments;
        /**
         * Defaults to 0, not 1, unless setSpeed is called.
         */
        public float speed;
        public int rotation = 0;
        public boolean mirror = false;
        public boolean stabilize = false;
        public Pair<Bitmap, Integer> watermark;
        public Bitmap overlayBitmap;
        @Nullable
        public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters;
        @Nullable
        public float[] colorMatrix;
        @Nullable
        public List<Clip> clips;
        public float[] colorCurve;
        public List<TrackItem> videoEffects;
        public List<TextTrackItem> audioEffects;
        public String name;

        public ExportBuilder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public ExportBuilder setColorCurve(float c0, float c1, float c2, float c3, float c4) {
            this.colorCurve = new float[]{c0, c1, c2, c3, c4};
            return this;
        }

        public ExportBuilder setColorMatrix(float m0, float m1, float m2, float m3, float m4,
                                            float m5, float m6, float m7, float m8) {
            this.colorMatrix = new float[]{m0, m1, m2, m3, m4, m5, m6, m7, m8};
            return this;
        }

        public ExportBuilder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ExportBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Sets both ends together, with no check that trimStart is below trimEnd or that either is
         * non-negative.
         */
        public ExportBuilder setTrim(long trimStart, long trimEnd) {
            this.trimStart = trimStart;
            this.trimEnd = trimEnd;
            return this;
        }

        public ExportBuilder setWatermark(Pair<Bitmap, Integer> watermark) {
            this.watermark = watermark;
            return this;
        }

        public ExportBuilder setOverlayBitmap(Bitmap overlayBitmap) {
            this.overlayBitmap = overlayBitmap;
            return this;
        }

        public ExportBuilder setAudioExtractor(MediaExtractor extractor) {
            this.audioExtractor = extractor;
            return this;
        }

        public ExportBuilder setVideoExtractor(MediaExtractor extractor) {
            this.videoExtractor = extractor;
            return this;
        }

        public ExportBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public ExportBuilder setEncoder(Encoder encoder) {
            this.encoder = encoder;
            return this;
        }

        public ExportBuilder setOutputSize(Size outputSize) {
            this.outputSize = outputSize;
            return this;
        }

        public ExportBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ExportBuilder setSpeedSegments(List<Pair<Float, Range<Long>>> speedSegments) {
            this.speedSegments = speedSegments;
            return this;
        }

        public ExportBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public ExportBuilder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public ExportBuilder setMute(boolean mute) {
            this.mute = mute;
            return this;
        }

        public ExportBuilder setMirror(boolean mirror) {
            this.mirror = mirror;
            return this;
        }

        public ExportBuilder setStabilize(boolean stabilize) {
            this.stabilize = stabilize;
            return this;
        }

        public ExportBuilder setFilters(List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters) {
            this.filters = filters;
            return this;
        }

        public ExportBuilder setClips(List<Clip> clips) {
            this.clips = clips;
            return this;
        }

        public ExportBuilder setVideoEffects(List<TrackItem> videoEffects) {
            this.videoEffects = videoEffects;
            return this;
        }

        public ExportBuilder setAudioEffects(List<TextTrackItem> audioEffects) {
            this.audioEffects = audioEffects;
            return this;
        }

        /**
         * Passes the builder's current values. Object fields that were never set go through as
         * null, and no setter has to be called first.
         */
        public ExportConfig build() {
            return new ExportConfig(path, uri, audioExtractor, videoExtractor, encoder, outputSize, duration, speed, rotation,
                    loop, mute, speedSegments, trimStart, trimEnd, mirror, stabilize, watermark, overlayBitmap, filters, colorMatrix, colorCurve, clips, videoEffects, audioEffects, name);
        }
    }
}
