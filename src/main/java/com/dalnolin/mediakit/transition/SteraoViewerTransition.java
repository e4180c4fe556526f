package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class SteraoViewerTransition extends TransitionBase
{
    public SteraoViewerTransition(Resources resources)
    {
        super(resources);
    }
    
    @Override
    public int getShaderResource()
    {
        // This resource becomes the second texture through TransitionBase.load.
        return R.raw.transition_sterao_viewer_frag;
    }
}
