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
        // This resource becomes the second texture through TransitionBase.load.
        return R.raw.transition_radial_frag;
    }
}
