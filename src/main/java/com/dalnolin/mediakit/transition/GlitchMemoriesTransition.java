package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class GlitchMemoriesTransition extends TransitionBase
{
    public GlitchMemoriesTransition(Resources resources)
    {
        super(resources);
        
    }
    
    @Override
    public int getShaderResource()
    {
        // This resource is loaded as the second texture when TransitionBase.load runs.
        return R.raw.transition_glitch_memories_frag;
    }
}
