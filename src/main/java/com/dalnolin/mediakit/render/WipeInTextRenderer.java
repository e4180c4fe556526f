/*
 * Pairs the base vertex shader with a wipe-in text fragment shader. Each applyUniforms call also
 * passes the direction field to the "direction" uniform.
 */
package com.dalnolin.mediakit.render;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.R;

public class WipeInTextRenderer extends ShaderProgram
{
    public int direction;
    
    public WipeInTextRenderer(Resources resources, int direction)
    {
        super(resources, R.raw.base_vert, R.raw.text_animation_wipe_in_frag);
        
        this.direction = direction;
    }
    
    @Override
    public void applyUniforms()
    {
        super.applyUniforms();
        
        // Read on every call, so a new direction takes effect at the next applyUniforms.
        GLES20.glUniform1i(getUniformLocation("direction"), direction);
    }
}
