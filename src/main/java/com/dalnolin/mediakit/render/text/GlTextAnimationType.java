/*
 * An enum with a single constant, so every text uses NONE.
 */
package com.dalnolin.mediakit.render.text;

/**
 * How a text item enters; NONE shows it as laid out.
 */
public enum GlTextAnimationType {
    NONE
}
