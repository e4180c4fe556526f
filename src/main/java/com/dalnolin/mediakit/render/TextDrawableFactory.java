/*
 * Static factory for the text pass: each call returns a new ShaderProgram with no params set yet.
 */
package com.dalnolin.mediakit.render;

import android.content.res.Resources;

import com.dalnolin.mediakit.render.text.GlTextAnimationType;

public final class TextDrawableFactory {

    private TextDrawableFactory() {
    }

    /**
     * NONE, the only animation type, draws the text as laid out.
     */
    public static ShaderProgram create(Resources resources, GlTextAnimationType type) {
        return new ShaderProgram();
    }
}
