/*
 * Wraps a FrameRenderer around its own framebuffer and colour texture. setup() initialises the
 * renderer, and the size setters pass their sizes through to it. Each draw binds the framebuffer,
 * lets the renderer draw into the texture, and then rebinds the default framebuffer. The pair is
 * created on the first draw and freed in release(), and callers read the texture id back from
 * drawTexture or getOutputTextureId.
 */
package com.dalnolin.mediakit.gl;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.compose.FrameRenderer;
import com.dalnolin.mediakit.render.ShaderProgram;

/**
 * One timeline layer: draws a decoder's frames, or a text bitmap, with a FrameRenderer into a
 * transparent texture of the output size that the timeline then mixes.
 */
public class SurfaceRenderer {

    public final FrameRenderer renderer;
    /**
     * A value of 0 means no framebuffer is allocated, and -1 in outputTexture marks the same
     * state. One-element arrays let the GL calls fill in the ids in place.
     */
    public final int[] framebuffer = {0};
    public final int[] outputTexture = {-1};
    public Size inputSize;
    public Size outputSize;

    public SurfaceRenderer(Resources resources) {
        renderer = new FrameRenderer(resources);
        renderer.setBackground(null, 0);
    }

    /**
     * Needs a current EGL context.
     */
    public void setup() {
        renderer.init();
    }

    public void setInputSize(Size size) {
        inputSize = size;
        renderer.setSourceSize(size);
    }

    public void setOutputSize(Size size) {
        outputSize = size;
        renderer.setOutputSize(size);
    }

    /**
     * offsetX, offsetY, scaleX, scaleY, rotation.
     */
    public void setTransform(float[] transform) {
        renderer.setTransformMatrix(transform);
    }

    public Surface getSurface() {
        return renderer.getVideoSurface();
    }

    public void setTextDrawable(ShaderProgram textDrawable) {
        renderer.setEncoder(textDrawable);
    }

    /**
     * Draws the latest decoded frame; false while none has arrived.
     */
    public boolean drawFrame() {
        if (!renderer.isReady()) {
            return false;
        }
        bind();
        renderer.drawFrame(0L);
        // Rebinding the default framebuffer keeps later GL work out of this layer's texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return true;
    }

    /**
     * Draws a text bitmap texture at its own size in the middle of the output. GlTextAnimationType
     * has only NONE, so progress does not change the drawing.
     */
    public int drawTexture(int texture, float progress) {
        // Needs both sizes set. fill is the larger output/input ratio, and the transform scales by
        // its inverse: a 540x200 text on a 1080x1920 output gives ratios 2 and 9.6, so fill is 9.6
        // and the scale about 0.104.
        float fill = Math.max(outputSize.getWidth() / (float) inputSize.getWidth(), outputSize.getHeight() / (float) inputSize.getHeight());
        renderer.setTransformMatrix(new float[]{0, 0, 1 / fill, 1 / fill, 0});
        bind();
        renderer.drawTexture(texture, true, true, false, 0L);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return outputTexture[0];
    }

    public int getOutputTextureId() {
        return outputTexture[0];
    }

    private void bind() {
        // Allocation happens once, at the output size current on the first draw; a later
        // setOutputSize does not reallocate unless release() has run.
        if (framebuffer[0] == 0) {
            FrameRenderer.allocFramebuffer(framebuffer, outputTexture, outputSize);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
    }

    public void release() {
        renderer.release();
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, outputTexture, 0);
            framebuffer[0] = 0;
            outputTexture[0] = -1;
        }
    }
}
