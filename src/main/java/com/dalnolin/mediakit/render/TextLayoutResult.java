/*
 * Immutable holder returned by TextLayouter.layout: the bitmap plus the measures needed to place
 * the text inside it, each with a getter.
 */
package com.dalnolin.mediakit.render;

import android.graphics.Bitmap;
import android.util.Size;

/**
 * A text item drawn into a bitmap: the text block's size, its first baseline from the top of the
 * block, the whole bitmap's size and the padding around the text.
 */
public class TextLayoutResult {

    public final Bitmap bitmap;
    public final Size textSize;
    /**
     * Minus the font ascent, so an ascent of -30 gives 30, as TextLayouter sets it.
     */
    public final float textOffset;
    public final Size backgroundSize;
    /**
     * Includes the shadow radius and stroke width when those are on; each side of backgroundSize
     * is textSize plus twice this, rounded up.
     */
    public final float padding;

    public TextLayoutResult(Bitmap bitmap, Size textSize, float textOffset, Size backgroundSize, float padding) {
        this.bitmap = bitmap;
        this.textSize = textSize;
        this.textOffset = textOffset;
        this.backgroundSize = backgroundSize;
        this.padding = padding;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Size getTextSize() {
        return textSize;
    }

    public float getTextOffset() {
        return textOffset;
    }

    public Size getBackgroundSize() {
        return backgroundSize;
    }

    public float getPadding() {
        return padding;
    }
}
