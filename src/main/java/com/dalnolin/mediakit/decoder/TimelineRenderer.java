/*
 * Adapts a TimelineScheduler to a GlMergeVideoView.VideoDecoderRenderer by forwarding the
 * scheduler's listener callbacks as add, remove and mix calls on OES textures. It keeps the last
 * mixed texture for drawMixedTexture and tracks the int state that gates play, pause, seek and
 * release. The scheduler is built without a shared EGL context, so its render loop creates its own
 * surface.
 */
package com.dalnolin.mediakit.decoder;

import android.content.Context;
import android.util.Size;

import com.dalnolin.mediakit.compose.FrameRenderer;
import com.dalnolin.mediakit.render.gl.GlMergeVideoView;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

public class TimelineRenderer implements TimelineScheduler.FrameListener {
    public GlMergeVideoView.VideoDecoderRenderer renderer;
    public TimelineScheduler scheduler;
    // -1 released, 0 prepared, 1 started, 2 playing, 3 finished
    public int state = -1;
    /**
     * Holds the texture from the last onFrameMixed until drawMixedTexture draws it; -1 means none
     * is pending.
     */
    public int mixedTexture = -1;
    public Size size;

    public TimelineRenderer(GlMergeVideoView.VideoDecoderRenderer renderer, Size size) {
        this.renderer = renderer;
        this.size = size;
        scheduler = new TimelineScheduler(size);
        scheduler.setCallback(this);
    }

    @Override
    public int onEnd() {
        if (state != 3) {
            state = 3;
        }
        // Each listener method returns 2 because the scheduler repeats the call until it gets 2.
        return 2;
    }

    @Override
    public int onTextureRemoved(int texture) {
        renderer.removeOesTex(texture);
        return 2;
    }

    @Override
    public int onTextureAdded(int texture, int order) {
        renderer.addOesTex(texture, order);
        return 2;
    }

    @Override
    public int onFrameMixed(int texture, long position) {
        mixedTexture = texture;
        renderer.mixOesTex(texture);
        return 2;
    }

    public int drawMixedTexture(FrameRenderer frameRenderer) {
        // Draws only positive ids, then clears the slot, so each mixed frame is drawn once.
        if (mixedTexture > 0) {
            frameRenderer.drawTexture(mixedTexture);
            mixedTexture = -1;
        }
        return 2;
    }

    public void seekTo(long time) {
        if (state != -1) {
            // Multiplies by 1000 to reach the scheduler's microsecond positions.
            scheduler.setPosition(time * 1000);
        }
    }

    public EGLContext getEglContext() {
        return scheduler.getEglContext();
    }

    public void start(Context context, List<? extends TrackItem> trackItems) {
        scheduler.setClips(context, trackItems);
        state = 0;
    }

    public void prepare(Context context, List<? extends TrackItem> clips) {
        // Adds clips to the current set without clearing it or changing state.
        scheduler.addClips(context, clips);
    }

    public long getPosition() {
        return state != -1 ? scheduler.getPosition() : 0;
    }

    public Size getSize() {
        return this.size;
    }

    public void pause() {
        if (state == 2) {
            scheduler.pause();
            state = 1;

        }
    }

    public void play() {
        // From prepared or finished, this branch starts the scheduler and sets 1, so the next
        // branch resumes it in the same call and ends at 2.
        if (state == 0 || state == 3) {
            scheduler.start();
            state = 1;
        }
        if (state == 1) {
            scheduler.resume();
            state = 2;
        }
    }

    public void release() {
        if (state != -1) {
            scheduler.release();
        }
        state = -1;
    }
}
