/*
 * Names transition_windowslice_frag as its shader; TransitionBase handles loading, progress and
 * binding the second texture.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

import com.dalnolin.mediakit.R;

public class WindowSliceTransition extends TransitionBase
{
    public WindowSliceTransition(Resources resources)
    {
        super(resources);
    }

    @Override
    public int getShaderResource()
    {
        // TransitionBase.load compiles this resource as the fragment shader.
        return R.raw.transition_windowslice_frag;
    }
}
