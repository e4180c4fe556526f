/*
 * Reveals the base class's two-triangle elements one after another and slides them horizontally.
 * elementProgress turns the overall progress into a per-element value, applyOffset writes a
 * translation into a matrix, and draw issues indices only for the elements reached so far, as the
 * tile renderer does.
 */
package com.dalnolin.mediakit.render;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;

import java.nio.ShortBuffer;

public class TileSlideRenderer extends MeshRenderer
{
    public ShortBuffer indices;
    
    public TileSlideRenderer(Resources resources)
    {
        super(resources, R.raw.base_vert, R.raw.base_frag);
    }
    
    /**
     * Returns -1 for elements not yet reached, 1 for elements already passed, and for the current
     * element a value that rises twice as fast and is clamped at 1.
     */
    @Override
    public float elementProgress(int index, float progress)
    {
        // Without this, element 0 would get 0 instead of -1 at progress 0, because floor(0) does
        // not pass it.
        if (progress == 0)
        {
            return -1f;
        }
        
        int offsetStart = (int)Math.floor(elementCount * progress);
        
        if (offsetStart < index)
        {
            return -1f;
        }
        else if (offsetStart < index + 1)
        {
            // With elementCount 4 and progress 0.6, offsetStart is 2; index 2 gets pos 0.4 and
            // returns 0.8, index 1 returns 1, index 3 returns -1.
            final float pos = (progress * elementCount) - index;
            
            return Math.min(pos * 2f, 1f);
        }
        else
        {
            return 1f;
        }
    }
    
    @Override
    public void applyOffset(Matrix mat, float offset, float elementProgress, int index, float progress)
    {
        // Reset first so the translation replaces whatever mat already held.
        mat.reset();
        // The shift shrinks to zero at progress 1; e.g. vertices[4] = 2, offset 0.5, progress 0.5
        // gives (2 - 0.5) * 0.5 = 0.75.
        mat.preTranslate(((vertices[4] - offset) * (1 - progress)), 0);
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
        
        for (int i = 0; i < countVisable; ++i)
        {
            indices.put(indexBuffer.get(i));
        }
        
        // Rewinds after the puts so the draw reads from the first index.
        indices.position(0);
        
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, countVisable, GLES20.GL_UNSIGNED_SHORT, indices);
    }
}
