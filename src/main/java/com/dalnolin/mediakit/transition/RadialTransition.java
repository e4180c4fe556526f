/*
 * Supplies transition_radial_frag as its shader; loading, progress and second texture handling are
 * inherited from TransitionBase.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class RadialTransition extends TransitionBase
{
    public RadialTransition(Resources resources)
    {
        super(resources);
    }
    
    @Override
    public int getShaderResource()
    {
        // TransitionBase.load compiles this resource as the fragment shader.
        return R.raw.transition_radial_frag;
    }
}
