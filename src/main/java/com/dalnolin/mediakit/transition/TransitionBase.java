/*
 * Base for full-frame transitions built on Encoder: a subclass names one fragment shader, load
 * compiles it over the base vertex shader, and applyUniforms feeds progress and an optional second
 * texture. textureIds[0] stays -1 until setTextureId is called, and both the bind and the unbind
 * steps check for that value, so without a second texture unit 3 is never touched. load has to run
 * before uniforms are applied, because it replaces program and empties the cached uniform
 * locations.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.filter.Encoder;
import com.dalnolin.mediakit.util.ShaderLoader;

import java.util.Scanner;

/**
 * Subclasses supply one raw resource, their fragment shader; the second texture on unit 3 comes
 * from setTextureId.
 */
public abstract class TransitionBase extends Encoder
{
    public final Resources resources;
    /**
     * Stored by setProgress and sent as uProgress on every applyUniforms call; no range is
     * enforced here.
     */
    public float progress;
    public int[] textureIds = new int[1];

    public TransitionBase(Resources resources)
    {
        super();

        this.resources = resources;

        // -1 marks that no second texture has been set yet.
        textureIds[0] = -1;
    }

    public void setProgress(float progress)
    {
        this.progress = progress;
    }

    @Override
    public void applyUniforms(int texture0)
    {
        super.applyUniforms(texture0);

        // Skipped while -1, so no invalid texture name is bound to unit 3.
        if (textureIds[0] != -1)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLES20.glUniform1i(getUniformLocation("uTexture_1"), 3);
        }

        GLES20.glUniform1f(getUniformLocation("uProgress"), progress);
    }

    public void setTextureId(int textureId)
    {
        textureIds[0] = textureId;
    }

    public abstract int getShaderResource();

    @Override
    public void unbindTexture()
    {
        super.unbindTexture();

        if (textureIds[0] != -1)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Makes unit 0 active again so later texture calls do not target unit 3.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    public void releaseTextures()
    {
        super.releaseTextures();

        GLES20.glDeleteTextures(1, textureIds, 0);
    }

    @Override
    public void load()
    {
        // The resource is GLSL source: it is compiled over the base vertex shader in place of the
        // base fragment shader.
        try (Scanner source = new Scanner(resources.openRawResource(getShaderResource())).useDelimiter("\\A"))
        {
            // The \A delimiter makes next() return the whole stream as one token;
            // try-with-resources closes the scanner and with it the raw stream.
            program = ShaderLoader.createProgram(VERTEX_SHADER, source.next());
        }
        // Empties the uniforms cache so locations looked up for an earlier program are not reused
        // with the new one.
        uniforms.clear();
    }
}
