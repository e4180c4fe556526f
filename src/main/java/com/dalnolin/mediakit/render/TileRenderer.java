/*
 * Draws the base class's mesh of two-triangle elements, revealing them in order as
 * animationProgress grows. Each draw copies the leading run of indexBuffer into a reusable
 * ShortBuffer and issues one indexed triangle draw of that length.
 */
package com.dalnolin.mediakit.render;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;

import java.nio.ShortBuffer;

public class TileRenderer extends MeshRenderer
{
    /**
     * Scratch index buffer kept between draws and replaced only when indexBuffer has grown past
     * its capacity.
     */
    public ShortBuffer indices;

    public TileRenderer(Resources resources)
    {
        super(resources, R.raw.base_vert, R.raw.base_frag);
    }

    @Override
    public void draw()
    {
        // Six indices (two triangles) per visible element
        int countVisable = (int)Math.ceil(animationProgress * elementCount) * 6;

        if (indices == null || indices.capacity() < indexBuffer.capacity())
        {
            indices = toShortBuffer(new short[indexBuffer.capacity()]);
        }

        indices.position(0);

        // Copies the first countVisable indices; e.g. progress 0.25 over 10 elements gives
        // ceil(2.5) = 3 elements, so 18 indices.
        for (int i = 0; i < countVisable; ++i)
        {
            indices.put(indexBuffer.get(i));
        }

        // Rewinds so glDrawElements reads from index zero; the puts left the position at
        // countVisable.
        indices.position(0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, countVisable, GLES20.GL_UNSIGNED_SHORT, indices);
    }
}
