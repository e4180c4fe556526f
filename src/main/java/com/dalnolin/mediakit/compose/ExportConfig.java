/*
 * Holds the settings for one export as final fields: sources (URI, audio and video
 * MediaExtractors, encoder), geometry (output size, rotation, flips, transform), timing (duration,
 * speed, speed segments, trim) and effects (filters, color matrix, background, overlay, clips,
 * video and text effects). ExportBuilder collects the same values in public mutable fields with
 * chainable setters. Its build() passes them by position to the constructor, which assigns each
 * one to the matching field. The config keeps the lists, arrays, bitmaps and extractors it is
 * given by reference, so the code that built it and the code that reads it share those objects.
 */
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
 * All fields are public and final, and the getters add no logic. uri, speed and pitchChange have
 * no getter, so callers read those three fields directly.
 */
public final class ExportConfig {
    @Nullable
    public final String mediaId;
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
    public final boolean flipVertical;
    public final boolean flipHorizontal;
    public final boolean mute;
    public final int rotation;
    public final long duration;
    /**
     * Stays 0 when the builder's setSpeed is never called, because the builder field has no
     * initializer. speedSegments is a separate list, and nothing here reconciles the two.
     */
    public final float speed;
    public final boolean pitchChange;
    /**
     * Set together through ExportBuilder.setTrim. The builder starts them at 0 and -1, and the
     * constructor stores them without checking their order or sign.
     */
    public final long trimStart, trimEnd;
    /**
     * Holds nine values in the order given to ExportBuilder.setColorMatrix, or null if that setter
     * was never called. The array reference itself is stored.
     */
    public final float[] colorMatrix;
    /**
     * Holds five values from ExportBuilder.setTransform, in the order translateX, translateY,
     * scale, rotation, alpha. The float rotation at index 3 is separate from the int rotation
     * field.
     */
    public final float[] transform;
    @Nullable
    public final Pair<Bitmap, Integer> background;
    public final Bitmap overlayBitmap;
    @Nullable
    public final List<Pair<Float, Range<Long>>> speedSegments;
    /**
     * Each entry nests a GlFilterType with a pair made of a Path list and a Range<Long>. The list
     * is stored as given, so later edits to it by the caller show up in this config.
     */
    @Nullable
    public final List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters;
    @Nullable
    public final List<TrackItem> videoEffects;
    @Nullable
    public final List<TextTrackItem> textEffects;
    @Nullable
    public final List<Clip> clips;
    public final String cacheDir;

    /**
     * Parameter order differs from field declaration order: duration, speed and rotation come
     * before the flips, and pitchChange comes after mute. Several neighbouring parameters share a
     * type, so swapped arguments of the same type still compile. ExportBuilder.build must list its
     * arguments in exactly this order.
     */
    public ExportConfig(@Nullable String mediaId, @Nullable Uri inputUri,
                         @Nullable MediaExtractor audioExtractor, @Nullable MediaExtractor videoExtractor,
                         @Nullable Encoder encoder, @Nullable Size outputSize,
                         long duration, float speed, int rotation,
                         boolean flipVertical, boolean flipHorizontal, @Nullable List<Pair<Float, Range<Long>>> speedSegments,
                         long trimStart, long trimEnd, boolean mute, boolean pitchChange,
                         @Nullable Pair<Bitmap, Integer> background,
                         Bitmap overlayBitmap,
                         @Nullable List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters,
                         float[] colorMatrix, float[] transform,
                         @Nullable List<Clip> clips,
                         @Nullable List<TrackItem> videoEffects,
                         @Nullable List<TextTrackItem> textEffects,
                         @Nullable String cacheDir) {
        this.mediaId = mediaId;
        this.uri = inputUri;
        this.audioExtractor = audioExtractor;
        this.videoExtractor = videoExtractor;
        this.encoder = encoder;
        this.outputSize = outputSize;
        this.duration = duration;
        this.speed = speed;
        this.pitchChange = pitchChange;
        this.rotation = rotation;
        this.flipVertical = flipVertical;
        this.flipHorizontal = flipHorizontal;
        this.speedSegments = speedSegments;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.mute = mute;
        this.background = background;
        this.overlayBitmap = overlayBitmap;
        this.filters = filters;
        this.colorMatrix = colorMatrix;
        this.transform = transform;
        this.clips = clips;
        this.videoEffects = videoEffects;
        this.textEffects = textEffects;
        this.cacheDir = cacheDir;
    }

    public MediaExtractor getAudioExtractor() {
        return audioExtractor;
    }

    public List<Clip> getClips() {
        return clips;
    }

    public Pair<Bitmap, Integer> getBackground() {
        return background;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Returns the stored array itself, so a write by the caller changes what every other reader of
     * this config sees; getTransform behaves the same way.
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

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public Size getOutputSize() {
        return outputSize;
    }

    public String getMediaId() {
        return mediaId;
    }

    public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> getFilters() {
        return filters;
    }

    public boolean isMute() {
        return mute;
    }

    public int getRotation() {
        return rotation;
    }

    public List<Pair<Float, Range<Long>>> getSpeedSegments() {
        return speedSegments;
    }

    public List<TextTrackItem> getTextEffects() {
        return textEffects;
    }

    public float[] getTransform() {
        return transform;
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
     * The fields are public, so callers may assign them directly instead of using the setters.
     * Every setter returns this for chaining. build() can be called more than once, and each call
     * makes a new config from the current field values.
     */
    public static final class ExportBuilder {
        public String mediaId;
        public MediaExtractor audioExtractor;
        public MediaExtractor videoExtractor;
        public Uri uri;
        public Encoder encoder;
        public Size outputSize;
        public long duration;
        public boolean flipVertical = false;
        public boolean flipHorizontal = false;
        /**
         * A trimEnd of -1 reaches the config unchanged when setTrim is never called, so code
         * reading the config has to handle that value.
         */
        public long trimStart = 0, trimEnd = -1;
        public List<Pair<Float, Range<Long>>> speedSegments;
        /**
         * Has no initializer, unlike rotation and the flags, so it stays 0 until setSpeed is
         * called.
         */
        public float speed;
        public int rotation = 0;
        public boolean mute = false;
        public boolean pitchChange = false;
        public Pair<Bitmap, Integer> background;
        public Bitmap overlayBitmap;
        @Nullable
        public List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> filters;
        @Nullable
        public float[] colorMatrix;
        @Nullable
        public List<Clip> clips;
        public float[] transform;
        public List<TrackItem> videoEffects;
        public List<TextTrackItem> textEffects;
        public String cacheDir;

        public ExportBuilder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        /**
         * Packs the five arguments into a new array in argument order, replacing any earlier
         * transform. For example, setTransform(10, 20, 1.5f, 90, 1) stores {10, 20, 1.5, 90, 1}.
         */
        public ExportBuilder setTransform(float translateX, float translateY, float scale, float rotation, float alpha) {
            this.transform = new float[]{translateX, translateY, scale, rotation, alpha};
            return this;
        }

        /**
         * Builds a fresh nine-element array on each call, with m0 at index 0 through m8 at index
         * 8. The caller therefore holds no reference to the stored array.
         */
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
         * Sets both ends in one call. Nothing checks that trimStart comes before trimEnd or that
         * either value is non-negative.
         */
        public ExportBuilder setTrim(long trimStart, long trimEnd) {
            this.trimStart = trimStart;
            this.trimEnd = trimEnd;
            return this;
        }

        public ExportBuilder setBackground(Pair<Bitmap, Integer> background) {
            this.background = background;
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

        public ExportBuilder setCacheDir(String cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public ExportBuilder setSpeedSegments(List<Pair<Float, Range<Long>>> speedSegments) {
            this.speedSegments = speedSegments;
            return this;
        }

        public ExportBuilder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public ExportBuilder setFlipVertical(boolean flipVertical) {
            this.flipVertical = flipVertical;
            return this;
        }

        public ExportBuilder setFlipHorizontal(boolean flipHorizontal) {
            this.flipHorizontal = flipHorizontal;
            return this;
        }

        public ExportBuilder setMute(boolean mute) {
            this.mute = mute;
            return this;
        }

        public ExportBuilder setPitchChange(boolean pitchChange) {
            this.pitchChange = pitchChange;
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

        public ExportBuilder setTextEffects(List<TextTrackItem> textEffects) {
            this.textEffects = textEffects;
            return this;
        }

        /**
         * Passes the current fields by position. Lists, arrays, bitmaps and extractors are handed
         * over by reference, so mutating one of those objects after build also changes configs
         * already built.
         */
        public ExportConfig build() {
            return new ExportConfig(mediaId, uri, audioExtractor, videoExtractor, encoder, outputSize, duration, speed, rotation,
                    flipVertical, flipHorizontal, speedSegments, trimStart, trimEnd, mute, pitchChange, background, overlayBitmap, filters, colorMatrix, transform, clips, videoEffects, textEffects, cacheDir);
        }
    }
}
