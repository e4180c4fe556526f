/*
 * Compiles a pass-through shader program lazily on first draw and draws the given texture as a
 * full-viewport triangle strip. Uniform locations are looked up once per program and cached, and
 * load clears that cache because a new program has new locations. draw binds the texture on unit 0
 * through applyUniforms and unbinds it afterwards. release deletes the program, so the next draw
 * compiles it again on whatever context is current.
 */
package com.dalnolin.mediakit.filter;

import android.opengl.GLES20;

import com.dalnolin.mediakit.util.ShaderLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The GL filter base: a program that draws one 2D texture (uTexture_0 on unit 0) over the whole
 * viewport. Subclasses add uniforms in applyUniforms and their own textures. Nothing touches GL
 * before the first draw, so an instance may be built on a thread with no EGL context.
 */
public class Encoder {

    /**
     * aPosition runs over 0..1 and doubles as the texture coordinate; gl_Position maps 0 to -1 and
     * 1 to 1, covering the viewport.
     */
    public static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vTexCoord = aPosition;\n"
            + "  gl_Position = vec4(aPosition * 2.0 - 1.0, 0.0, 1.0);\n"
            + "}\n";

    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture_0;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture_0, vTexCoord);\n"
            + "}\n";

    /**
     * 0 until load() has run on the current context.
     */
    public int program;
    /**
     * Keyed by uniform name; a missing uniform is cached as -1, so it is queried only once per
     * program.
     */
    public final Map<String, Integer> uniforms = new HashMap<>();

    public Encoder() {
    }

    public void load() {
        program = ShaderLoader.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        uniforms.clear();
    }

    public int getUniformLocation(String name) {
        Integer location = uniforms.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(program, name);
            uniforms.put(name, location);
        }
        return location;
    }

    public void applyUniforms(int texture0) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0);
        GLES20.glUniform1i(getUniformLocation("uTexture_0"), 0);
    }

    public void unbindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * The base filter owns no texture.
     */
    public void releaseTextures() {
    }

    /**
     * Draws texture over the current viewport, replacing what is there.
     */
    public void draw(int texture) {
        // Loading happens here, on the context current at draw time.
        if (program == 0) {
            load();
        }
        GLES20.glUseProgram(program);
        // Blend state left on by another pass would otherwise mix this draw with the target.
        GLES20.glDisable(GLES20.GL_BLEND);
        ShaderLoader.bindQuad(program);
        applyUniforms(texture);
        // Four vertices drawn as a strip form two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // This leaves unit 0 empty for the next pass.
        unbindTexture();
    }

    public void release() {
        releaseTextures();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Resetting to 0 makes the next draw compile the program again.
            program = 0;
        }
    }
}
