/*
 * A GLSurfaceView that acts as its own renderer and draws the one attached texture id with an
 * Encoder over a transparent clear. The timeline thread calls attach, detach and mix. Because the
 * view renders only on request, mix asks for a redraw only when it names the attached texture. The
 * EGL context shares the given one, or stands alone when that is null.
 */
package com.dalnolin.mediakit.layer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.dalnolin.mediakit.decoder.TimelineRenderer;
import com.dalnolin.mediakit.filter.Encoder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * A translucent view over the preview that shows one timeline texture. Its context shares the
 * timeline's, so the texture can be drawn here; each mix of that texture redraws the view.
 */
public class OesTextureLayer extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * EGL attribute key for the requested client API version; EGL10 defines no constant for it,
     * and the value 2 follows it in the attribute list.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public final Encoder encoder = new Encoder();
    /**
     * -1 means nothing is attached. The field is volatile because the timeline thread writes it
     * while the GL thread reads it in onDrawFrame.
     */
    public volatile int texture = -1;

    public OesTextureLayer(Context context, TimelineRenderer timeline, EGLContext sharedContext) {
        super(context);
        setEGLContextClientVersion(2);
        // Eight bits per channel including alpha, so the cleared areas stay see-through over the
        // preview below.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);
        setEGLContextFactory(new EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                return egl.eglCreateContext(display, config, sharedContext == null ? EGL10.EGL_NO_CONTEXT : sharedContext,
                        new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                egl.eglDestroyContext(display, context);
            }
        });
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void attach(int texture, int order) {
        this.texture = texture;
    }

    public void detach(int texture) {
        if (this.texture == texture) {
            this.texture = -1;
        }
    }

    public void mix(int texture) {
        if (this.texture == texture) {
            requestRender();
        }
    }

    /**
     * The program goes with the view's context once the view has left the window.
     */
    public void release() {
        texture = -1;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a new context, in which an earlier program name means nothing,
        // so the name is cleared.
        encoder.program = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (texture != -1) {
            encoder.draw(texture);
        }
    }
}
