/*
 * Encoder subclass that adds a settable TextDrawableParams, an immutable set of layout measures
 * for one text bitmap.
 */
package com.dalnolin.mediakit.render;

import com.dalnolin.mediakit.filter.Encoder;
import com.dalnolin.mediakit.render.models.TextItem;

/**
 * The pass that draws a laid-out text bitmap. With GlTextAnimationType.NONE, the only type, the
 * text is drawn as laid out; the params describe the layout for the pass.
 */
public class ShaderProgram extends Encoder {

    public TextDrawableParams params;

    public void setParams(TextDrawableParams params) {
        this.params = params;
    }

    /**
     * Field for field it matches TextLayoutResult, with the two sizes split into widths and
     * heights.
     */
    public static class TextDrawableParams {
        public final TextItem textItem;
        public final int textWidth;
        public final int textHeight;
        public final float textOffset;
        public final int backgroundWidth;
        public final int backgroundHeight;
        public final float padding;

        public TextDrawableParams(TextItem textItem, int textWidth, int textHeight, float textOffset,
                                  int backgroundWidth, int backgroundHeight, float padding) {
            this.textItem = textItem;
            this.textWidth = textWidth;
            this.textHeight = textHeight;
            this.textOffset = textOffset;
            this.backgroundWidth = backgroundWidth;
            this.backgroundHeight = backgroundHeight;
            this.padding = padding;
        }
    }
}
