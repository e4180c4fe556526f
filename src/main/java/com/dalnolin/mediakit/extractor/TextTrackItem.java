/*
 * Extends the track settings with what is needed to draw a text clip: the text and its typeface,
 * size, color, shadow, stroke, background, padding, and an animation type with its length. All
 * fields are final and set by one constructor that passes the base track values up first.
 * TextDecoder reads them through the getters when it builds its TextItem for layout and drawing.
 * TextTrackItemBuilder holds a default for every value and repeats the base builder's fields,
 * since it does not extend TrackItemBuilder.
 */
package com.dalnolin.mediakit.extractor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;

import com.dalnolin.mediakit.decoder.TrackItem;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;

public class TextTrackItem extends TrackItem {

    public final boolean ratioToScreen;
    /**
     * TextDecoder multiplies this by 10 before layout, so 20 is laid out as 200.
     */
    public final float size;
    /**
     * A color int as android.graphics.Color uses; the builder default is white.
     */
    public final int color;
    public final Typeface typeface;
    public final String typefaceName;
    public final String text;
    public final boolean hasShadow;
    public final int shadowColor;
    public final float shadowRadius;
    /**
     * TextDecoder passes this to TextDrawableFactory.create to pick the shader that draws the
     * text.
     */
    public final GlTextAnimationType animation;
    /**
     * Milliseconds. TextDecoder uses it twice: each frame adds 1000 / (this * 30) to progress, and
     * seekTo divides the position in milliseconds by it.
     */
    public final long animationDurationMs;
    public final boolean hasStroke;
    public final int strokeColor;
    public final float strokeWidth;
    public final boolean hasBgColor;
    public final int bgColor;
    public final float spacePadding;

    /**
     * Text values come first and the base track values last, in the same order TrackItem's
     * constructor takes them.
     */
    public TextTrackItem(boolean ratioToScreen, float size, int color, Typeface typeface, String typefaceName,
                         String text, boolean hasShadow, int shadowColor, float shadowRadius, GlTextAnimationType animation, long animationDurationMs,
                         boolean hasStroke, int strokeColor, float strokeWidth, boolean hasBgColor, int bgColor,
                         float spacePadding, Uri uri, long startPosition, long trimEnd, long timelineStart,
                         long endPosition, boolean looping, float[] transform, boolean base) {
        // The base values go up first, so every getter of TrackItem works on this item as on a
        // plain clip.
        super(uri, startPosition, trimEnd, timelineStart, endPosition, looping, transform, base);
        this.ratioToScreen = ratioToScreen;
        this.size = size;
        this.color = color;
        this.typeface = typeface;
        this.typefaceName = typefaceName;
        this.text = text;
        this.hasShadow = hasShadow;
        this.shadowColor = shadowColor;
        this.shadowRadius = shadowRadius;
        this.animation = animation;
        this.animationDurationMs = animationDurationMs;
        this.hasStroke = hasStroke;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.hasBgColor = hasBgColor;
        this.bgColor = bgColor;
        this.spacePadding = spacePadding;
    }

    public GlTextAnimationType getAnimation() {
        return animation;
    }

    public long getAnimationDurationMs() {
        return animationDurationMs;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getColor() {
        return color;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getSize() {
        return size;
    }

    public float getSpacePadding() {
        return spacePadding;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getText() {
        return text;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Lists only the text fields; the base track values are left out.
     */
    @Override
    public String toString() {
        return "TextTrackItem{" +
                "ratioToScreen=" + ratioToScreen +
                ", size=" + size +
                ", color=" + color +
                ", typeface=" + typeface +
                ", typefaceName='" + typefaceName + '\'' +
                ", text='" + text + '\'' +
                ", hasShadow=" + hasShadow +
                ", shadowColor=" + shadowColor +
                ", shadowRadius=" + shadowRadius +
                ", animation=" + animation +
                ", animationDurationMs=" + animationDurationMs +
                ", hasStroke=" + hasStroke +
                ", strokeColor=" + strokeColor +
                ", strokeWidth=" + strokeWidth +
                ", hasBgColor=" + hasBgColor +
                ", bgColor=" + bgColor +
                ", spacePadding=" + spacePadding +
                '}';
    }

    public String getTypefaceName() {
        return typefaceName;
    }

    public boolean getHasBgColor() {
        return hasBgColor;
    }

    public boolean getHasShadow() {
        return hasShadow;
    }

    public boolean getHasStroke() {
        return hasStroke;
    }

    public boolean getRatioToScreen() {
        return ratioToScreen;
    }

    /**
     * Defaults: size 20, white, shadow radius 5, no animation with a length of 2000 ms, padding 20
     * and ratioToScreen true, with shadow, stroke and background off. Typeface, typefaceName, text
     * and uri start as null, and build does not check them.
     */
    public static class TextTrackItemBuilder {

        public boolean ratioToScreen = true;
        public float size = 20f;
        public int color = Color.WHITE;
        public Typeface typeface;
        public String typefaceName;
        public String text;
        public boolean hasShadow = false;
        public int shadowColor = 0;
        public float shadowRadius = 5f;
        public GlTextAnimationType animation = GlTextAnimationType.NONE;
        /**
         * With this default, progress reaches 1 after 60 frames of 33333 µs, about two seconds.
         */
        public long animationDurationMs = 2000;
        public boolean hasStroke = false;
        public int strokeColor = 0;
        public float strokeWidth = 0.0f;
        public boolean hasBgColor = false;
        public int bgColor = 0;
        public float spacePadding = 20f;
        public Uri uri;
        public long startPosition = 0;
        public boolean base;
        /**
         * -1 is the unset value for trimEnd and endPosition. If endPosition stays -1,
         * TextDecoder's first drain finds position 0 already past it and reports the end without
         * drawing a frame.
         */
        public long trimEnd = -1;
        public long timelineStart = 0;
        /**
         * All zeros by default, both scales included, as in TrackItemBuilder.
         */
        public float[] transform = new float[]{0, 0, 0, 0, 0};
        public long endPosition = -1;
        public boolean looping = false;

        public TextTrackItemBuilder setShadowRadius(float shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        /**
         * Makes a new array on each call, so items already built keep their values.
         */
        public TextTrackItemBuilder setTransform(float offsetX, float offsetY, float scaleX, float scaleY,
                                                 float rotation) {
            transform = new float[]{offsetX, offsetY, scaleX, scaleY, rotation};
            return this;
        }

        public TextTrackItemBuilder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public TextTrackItemBuilder setAnimationDurationMs(long animationDurationMs) {
            this.animationDurationMs = animationDurationMs;
            return this;
        }

        public TextTrackItemBuilder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public TextTrackItemBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public TextTrackItemBuilder setAnimation(GlTextAnimationType animation) {
            this.animation = animation;
            return this;
        }

        public TextTrackItemBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public TextTrackItemBuilder setHasBgColor(boolean hasBgColor) {
            this.hasBgColor = hasBgColor;
            return this;
        }

        /**
         * Hands over the current transform array as is, so items built one after another without a
         * new setTransform share it.
         */
        public TextTrackItem build() {
            return new TextTrackItem(ratioToScreen, size, color, typeface, typefaceName, text, hasShadow,
                    shadowColor, shadowRadius, animation, animationDurationMs, hasStroke, strokeColor,
                    strokeWidth, hasBgColor, bgColor, spacePadding, uri, startPosition, trimEnd,
                    timelineStart, endPosition, looping, transform, base);
        }

        public TextTrackItemBuilder setSize(float size) {
            this.size = size;
            return this;
        }

        public TextTrackItemBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public TextTrackItemBuilder setEndPosition(long endPosition) {
            this.endPosition = endPosition;
            return this;
        }

        public TextTrackItemBuilder setTypefaceName(String typefaceName) {
            this.typefaceName = typefaceName;
            return this;
        }

        public TextTrackItemBuilder setHasShadow(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }

        public TextTrackItemBuilder setSpacePadding(float spacePadding) {
            this.spacePadding = spacePadding;
            return this;
        }

        public TextTrackItemBuilder setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public TextTrackItemBuilder setTimelineStart(long timelineStart) {
            this.timelineStart = timelineStart;
            return this;
        }

        public TextTrackItemBuilder setHasStroke(boolean hasStroke) {
            this.hasStroke = hasStroke;
            return this;
        }

        public TextTrackItemBuilder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public TextTrackItemBuilder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public TextTrackItemBuilder setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public TextTrackItemBuilder setTrimEnd(long trimEnd) {
            this.trimEnd = trimEnd;
            return this;
        }

        public TextTrackItemBuilder setBase(boolean base) {
            this.base = base;
            return this;
        }


        public TextTrackItemBuilder setStartPosition(long startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public TextTrackItemBuilder setRatioToScreen(boolean ratioToScreen) {
            this.ratioToScreen = ratioToScreen;
            return this;
        }
    }

}
