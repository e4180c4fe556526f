/*
 * Picks the transition_butterfly_wave_scrawler_frag shader; progress, the second texture and the
 * program load all come from TransitionBase unchanged.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class ButterflyWaveTransition extends TransitionBase
{
    public ButterflyWaveTransition(Resources resources)
    {
        super(resources);
    }

    @Override
    public int getShaderResource()
    {
        // TransitionBase.load compiles this resource as the fragment shader.
        return R.raw.transition_butterfly_wave_scrawler_frag;
    }
}
