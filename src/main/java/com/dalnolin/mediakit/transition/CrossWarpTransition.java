/*
 * Names transition_crosswarp_frag as its shader; TransitionBase supplies progress, the second
 * texture on unit 3 and loading.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class CrossWarpTransition extends TransitionBase
{
    public CrossWarpTransition(Resources resources)
    {
        super(resources);
        
    }
    
    @Override
    public int getShaderResource()
    {
        // TransitionBase.load compiles this resource as the fragment shader.
        return R.raw.transition_crosswarp_frag;
    }
}
