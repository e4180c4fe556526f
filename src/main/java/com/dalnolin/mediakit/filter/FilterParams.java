/*
 * Value types for the entries of a GlFilterConfig map, one static subclass per kind of edit, each
 * with final fields set once in its constructor. Lists, bitmaps and the colour array are kept as
 * passed in, so the caller still holds the same objects and can still change their contents. Where
 * export and preview read a value under different names, both getters return the same field, for
 * example getItems and getMosaicItems, or getWarmth and getM10.
 */
package com.dalnolin.mediakit.filter;

import android.graphics.Bitmap;

import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;
import com.dalnolin.mediakit.track.Clip;

import java.util.List;

/**
 * The value of one GlFilterConfig entry. The export side (MediaComposer) and the preview side
 * (GlMergeVideoView) read some values under different getter names.
 */
public abstract class FilterParams {

    public static class CompressConfig extends FilterParams {
        public final int width, height, bitrate;

        public CompressConfig(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getBitrate() { return bitrate; }

        @Override
        public String toString() {
            // With width 1280, height 720 and bitrate 4000000 this gives "1280x720, 4000000 bps".
            return width + "x" + height + ", " + bitrate + " bps";
        }
    }

    public static class CropConfig extends FilterParams {
        public final int width, height;

        public CropConfig(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    /**
     * Holds one value of any type. The map value is typed only as FilterParams, so a reader must
     * know which T belongs to its filter type.
     */
    public static class ValueConfig<T> extends FilterParams {
        public final T value;

        public ValueConfig(T value) {
            this.value = value;
        }

        public T getValue() { return value; }
    }

    /** Source range in ms. */
    public static class ClipConfig extends FilterParams {
        /**
         * Both ends are stored unchecked. FrameQueue clamps them to 0 and to the media duration
         * before it reads frames.
         */
        public final long startMs, endMs;

        public ClipConfig(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public long getStartMs() { return startMs; }
        public long getEndMs() { return endMs; }
    }

    public static class BackgroundConfig extends FilterParams {
        public final Bitmap image;
        public final int color;

        public BackgroundConfig(Bitmap image, int color) {
            this.image = image;
            this.color = color;
        }

        public Bitmap getImage() { return image; }
        public int getColor() { return color; }
    }

    /** The overlay picture for the preview, and the clips the export takes from it. */
    public static class DecorationConfig extends FilterParams {
        public final Bitmap bitmap;
        public final List<Clip> items;

        public DecorationConfig(Bitmap bitmap, List<Clip> items) {
            this.bitmap = bitmap;
            this.items = items;
        }

        public Bitmap getBitmap() { return bitmap; }
        public List<Clip> getItems() { return items; }
    }

    public static class MosaicConfig extends FilterParams {
        public final List<MosaicItem> items;

        public MosaicConfig(List<MosaicItem> items) {
            this.items = items;
        }

        /**
         * Both getters return the same list, one for each reader named in the class comment; the
         * music, text and time-scale configs below follow the same pattern.
         */
        public List<MosaicItem> getItems() { return items; }
        public List<MosaicItem> getMosaicItems() { return items; }
    }

    public static class MusicConfig extends FilterParams {
        public final float volume;
        public final List<MediaItem> items;

        public MusicConfig(float volume, List<MediaItem> items) {
            this.volume = volume;
            this.items = items;
        }

        public float getVolume() { return volume; }
        public List<MediaItem> getItems() { return items; }
        public List<MediaItem> getMediaItems() { return items; }
    }

    public static class TextConfig extends FilterParams {
        public final List<TextItem> items;

        public TextConfig(List<TextItem> items) {
            this.items = items;
        }

        public List<TextItem> getItems() { return items; }
        public List<TextItem> getTextItems() { return items; }
    }

    /**
     * AudioTrackPlayer.setSpeed uses only the scale of the first segment in such a list.
     */
    public static class TimeScaleConfig extends FilterParams {
        public final List<ScaleItem> items;

        public TimeScaleConfig(List<ScaleItem> items) {
            this.items = items;
        }

        public List<ScaleItem> getItems() { return items; }
        public List<ScaleItem> getScaleItems() { return items; }
    }

    /**
     * Nine values, read as named adjustments by the export and as a 3x3 matrix by the preview; both
     * end up as the renderer's color matrix in the same order.
     */
    public static class ColorConfig extends FilterParams {
        /**
         * The array must hold at least nine values, or a getter past its end throws
         * ArrayIndexOutOfBoundsException. It is not copied, so the caller's later writes show
         * through both sets of getters.
         */
        public final float[] m;

        public ColorConfig(float[] m) {
            this.m = m;
        }

        /**
         * The named adjustments take indices 0 to 8 in order, and each shares its index with one
         * matrix getter below, so getBrightness equals getM00 and getShadow equals getM22.
         */
        public float getBrightness() { return m[0]; }
        public float getContrast() { return m[1]; }
        public float getExposure() { return m[2]; }
        public float getWarmth() { return m[3]; }
        public float getTint() { return m[4]; }
        public float getSharpness() { return m[5]; }
        public float getHighlight() { return m[6]; }
        public float getSaturation() { return m[7]; }
        public float getShadow() { return m[8]; }
        /**
         * These read the same array row by row: getMrc returns m[3*r + c], so getM12 is m[5], the
         * same value as getSharpness.
         */
        public float getM00() { return m[0]; }
        public float getM01() { return m[1]; }
        public float getM02() { return m[2]; }
        public float getM10() { return m[3]; }
        public float getM11() { return m[4]; }
        public float getM12() { return m[5]; }
        public float getM20() { return m[6]; }
        public float getM21() { return m[7]; }
        public float getM22() { return m[8]; }
    }

    public static class TransformConfig extends FilterParams {
        public final float translateX, translateY, scaleX, scaleY, rotation, alpha;

        public TransformConfig(float translateX, float translateY, float scaleX, float scaleY, float rotation, float alpha) {
            this.translateX = translateX;
            this.translateY = translateY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.rotation = rotation;
            this.alpha = alpha;
        }

        public float getTranslateX() { return translateX; }
        public float getTranslateY() { return translateY; }
        /**
         * The single-scale reader gets scaleX only; scaleY is reachable only through getScaleY.
         */
        public float getScale() { return scaleX; }
        public float getScaleX() { return scaleX; }
        public float getScaleY() { return scaleY; }
        public float getRotation() { return rotation; }
        public float getAlpha() { return alpha; }
    }
}
