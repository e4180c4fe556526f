/*
 * Encoder subclass that, before each draw, lets an installed transition listener work on this
 * encoder while a transition runs, and then draws the texture through the inherited Encoder.draw.
 */
package com.dalnolin.mediakit.filter;

import android.content.res.Resources;

import com.dalnolin.mediakit.render.filter.GlFilterConfig;

/**
 * The filter pass of one media item. The item's effects reach FrameRenderer through its setters;
 * this pass draws the composed frame, asking the transition listener first while one runs.
 */
public class FilterProcessor extends Encoder {

    public interface TransitionListener {
        boolean isTransiting();

        void doTransiting(Encoder encoder);
    }

    public TransitionListener transitionListener;

    /**
     * config may be null. No GL work happens here.
     */
    public FilterProcessor(Resources resources, GlFilterConfig config) {
        super();
    }

    /**
     * GlFilterConfig has no transition type, so no item carries a transition.
     */
    public boolean hasTransition() {
        return false;
    }

    public void setTransitionListener(TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
    }

    @Override
    public void draw(int texture) {
        // The field is read once, so the check and the call use the same listener.
        TransitionListener listener = transitionListener;
        if (listener != null && listener.isTransiting()) {
            listener.doTransiting(this);
        }
        // The texture is drawn in every case, after the listener when a transition is running.
        super.draw(texture);
    }
}
