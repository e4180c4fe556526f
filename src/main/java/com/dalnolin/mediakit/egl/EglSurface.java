/*
 * Builds the whole EGL setup in the constructor. It takes the first RGBA8888, pbuffer-capable, ES
 * 2 config on the default display and creates both the context and a width-by-height pbuffer from
 * it. Callers must makeCurrent on the drawing thread before any GL call. release unbinds whatever
 * is current on the calling thread before destroying the surface and context.
 */
package com.dalnolin.mediakit.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An offscreen (pbuffer) EGL surface with its own OpenGL ES 2 context, shared with the given one.
 */
public class EglSurface {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public final EGL10 egl = (EGL10) EGLContext.getEGL();
    public EGLDisplay display;
    public EGLContext context;
    public javax.microedition.khronos.egl.EGLSurface surface;

    public EglSurface(EGLContext sharedContext, int width, int height) {
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The version numbers written into the array are not kept.
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        // Only one config is requested; configs[0] serves both context and surface, so the two are
        // compatible.
        egl.eglChooseConfig(display, new int[]{
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE}, configs, 1, new int[1]);
        // A null sharedContext means no sharing; otherwise this context sees the shared context's
        // textures and other objects.
        context = egl.eglCreateContext(display, configs[0], sharedContext == null ? EGL10.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        surface = egl.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        // Both creations are checked together, and eglGetError reports the most recent failure as
        // hex.
        if (context == EGL10.EGL_NO_CONTEXT || surface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL error: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    public void makeCurrent() {
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public EGLContext getEglContext() {
        return context;
    }

    public void release() {
        // Unbinding first means the surface and context are no longer current, so destroying them
        // is not deferred.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
    }
}
