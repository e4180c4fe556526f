/*
 * Composes each frame in two passes. begin binds an offscreen framebuffer of the output size and
 * paints the background. A draw call or setMixProgress paints the content with the shader below.
 * end paints the decoration and hands the framebuffer texture to the filter Encoder, which draws
 * into the framebuffer bound before begin. Frames arriving on the SurfaceTexture are counted under
 * frameLock on a private HandlerThread, and latch consumes them on the GL thread. Bitmaps and the
 * mosaic mask are uploaded only when they change. init must run before any draw, and release must
 * run on the same context.
 */
package com.dalnolin.mediakit.compose;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.filter.Encoder;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.util.ShaderLoader;
import com.dalnolin.mediakit.util.TextureUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Draws frames into the current EGL surface: the encoder's input surface on export, the
 * GLSurfaceView on preview. A decoder or player renders into getVideoSurface(), an OES texture
 * behind a SurfaceTexture. Each draw composes, in a framebuffer of the output size,
 * the background colour and image, the frame (rotated, flipped, scaled to fill the output, moved
 * by the transform, colour adjusted, mosaic) and the decoration, then runs the item's filter pass
 * (Encoder) into the surface. Setters only store values and may be called from any thread; GL work
 * happens in init, the draw calls and release, on the thread whose context is current.
 * <p>
 * A player reports a frame before releasing it to the surface, so a preview draw does not wait for
 * it (only for the very first frame, briefly): it shows the latest frame that has arrived.
 */
public class FrameRenderer implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Quad positions run from 0 to 1. They become clip coordinates from -1 to 1, and the unchanged
     * 0..1 value goes to vPos for the texture and mask lookups.
     */
    private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
            + "uniform mat4 uMvp;\n"
            + "varying vec2 vPos;\n"
            + "void main() {\n"
            + "  vPos = aPosition;\n"
            + "  gl_Position = uMvp * vec4(aPosition * 2.0 - 1.0, 0.0, 1.0);\n"
            + "}\n";

    // uAdjust: brightness, contrast, exposure, warmth, tint, sharpness, highlight, saturation, shadow; 0 is neutral.
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vPos;\n"
            + "uniform SAMPLER uTexture;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform float uAdjust[9];\n"
            + "uniform float uAlpha;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uMosaic;\n"
            + "uniform sampler2D uMask;\n"
            + "vec4 pick(vec2 p) { return texture2D(uTexture, (uTexMatrix * vec4(p, 0.0, 1.0)).xy); }\n"
            + "void main() {\n"
            + "  vec2 p = vPos;\n"
            + "  if (uMosaic > 0.0 && texture2D(uMask, vec2(p.x, 1.0 - p.y)).a > 0.5) p = (floor(p / uMosaic) + 0.5) * uMosaic;\n"
            + "  vec4 c = pick(p);\n"
            + "  vec3 rgb = c.rgb;\n"
            + "  if (uAdjust[5] != 0.0) {\n"
            + "    vec4 blur = pick(p + vec2(uTexel.x, 0.0)) + pick(p - vec2(uTexel.x, 0.0)) + pick(p + vec2(0.0, uTexel.y)) + pick(p - vec2(0.0, uTexel.y));\n"
            + "    rgb += uAdjust[5] * (rgb - blur.rgb * 0.25);\n"
            + "  }\n"
            + "  rgb = rgb * exp2(uAdjust[2]) + uAdjust[0];\n"
            + "  rgb = (rgb - 0.5) * (1.0 + uAdjust[1]) + 0.5;\n"
            + "  rgb += 0.1 * vec3(uAdjust[3], -uAdjust[4], -uAdjust[3]);\n"
            + "  float l = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  rgb += 0.5 * (uAdjust[6] * smoothstep(0.5, 1.0, l) + uAdjust[8] * (1.0 - smoothstep(0.0, 0.5, l)));\n"
            + "  rgb = mix(vec3(l), rgb, 1.0 + uAdjust[7]);\n"
            + "  gl_FragColor = vec4(clamp(rgb, 0.0, c.a), c.a) * uAlpha;\n"
            + "}\n";

    /**
     * Mosaic blocks are 1/32 of the quad on each axis, so the frame is 32 blocks wide and 32 high
     * whatever its size.
     */
    private static final float MOSAIC_BLOCK = 1f / 32;
    /**
     * Longest wait for a frame in a single isReady or latch call.
     */
    private static final long FRAME_WAIT_MS = 20;
    private static final float[] IDENTITY = new float[16];
    // Bitmaps are stored top row first: this maps bottom-up coordinates onto them.
    private static final float[] FLIP = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
        Matrix.setIdentityM(FLIP, 0);
        // Translate, then scale: y becomes 1 - y, so 0 maps to 1 and 1 maps to 0.
        Matrix.translateM(FLIP, 0, 0, 1, 0);
        Matrix.scaleM(FLIP, 0, 1, -1, 1);
    }

    private volatile Size sourceSize;
    private volatile Size outputSize;
    private volatile int rotation;
    private volatile boolean flipVertical;
    private volatile boolean flipHorizontal;
    private volatile float[] adjust = new float[9];
    // translateX, translateY (fractions of the output), scaleX, scaleY, rotation (degrees), alpha
    private volatile float[] transform = {0, 0, 1, 1, 0, 1};
    private volatile Bitmap background;
    private volatile int backgroundColor = Color.WHITE;
    private volatile Bitmap decoration;
    private volatile List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaic;
    private volatile Encoder encoder;
    // timeline layers: order -> texture
    private final Map<Integer, Integer> layers = new TreeMap<>();

    private final Object frameLock = new Object();
    /**
     * Frames made available since the last latch; each latch sets it back to zero, however many
     * arrived.
     */
    private int newFrames;
    /**
     * Set by the first frame and not cleared in this class, so after that isReady never waits.
     */
    private boolean frameSeen;

    private HandlerThread frameThread;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * -1 marks a slot with no texture, as in frameTexture and bitmapTextures.
     */
    private final int[] oesTexture = {-1};
    private final float[] texMatrix = new float[16];
    private int oesProgram;
    private int imageProgram;
    private final int[] framebuffer = {0};
    private final int[] frameTexture = {-1};
    /**
     * Size the framebuffer was last allocated for; begin reallocates when outputSize differs.
     */
    private Size framebufferSize;
    /**
     * The framebuffer that was bound before begin; end binds it again so the filter pass draws
     * into the real target.
     */
    private int target;
    // background, decoration, mosaic mask
    private final int[] bitmapTextures = {-1, -1, -1};
    /**
     * What each bitmap slot was last uploaded from: the bitmap for slots 0 and 1, and the active
     * path list for the mask. Compared on each draw to skip repeated uploads.
     */
    private final Object[] uploaded = new Object[3];
    private final Encoder copy = new Encoder();
    /**
     * The filter last drawn with; begin releases it when another one replaces it.
     */
    private Encoder drawnEncoder;

    public FrameRenderer(Resources resources) {
        Matrix.setIdentityM(texMatrix, 0);
    }

    /**
     * Needs a current EGL context.
     */
    public void init() {
        GLES20.glGenTextures(1, oesTexture, 0);
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping,
        // which setupTexture sets.
        setupTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture[0]);
        frameThread = new HandlerThread("FrameRenderer");
        frameThread.start();
        surfaceTexture = new SurfaceTexture(oesTexture[0]);
        // Frame callbacks go to the private thread's looper, so they still arrive while the GL
        // thread waits on frameLock.
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(frameThread.getLooper()));
        surface = new Surface(surfaceTexture);
        oesProgram = ShaderLoader.createProgram(VERTEX_SHADER, "#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT_SHADER.replace("SAMPLER", "samplerExternalOES"));
        imageProgram = ShaderLoader.createProgram(VERTEX_SHADER, FRAGMENT_SHADER.replace("SAMPLER", "sampler2D"));
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            newFrames++;
            frameSeen = true;
            // Wakes a draw that is waiting in isReady or latch.
            frameLock.notifyAll();
        }
    }

    public Surface getVideoSurface() {
        return surface;
    }

    /**
     * True once the surface has received a frame; until then it waits briefly for the first one.
     */
    public boolean isReady() {
        synchronized (frameLock) {
            if (!frameSeen) {
                // Waits at most FRAME_WAIT_MS and then checks frameSeen again; if no first frame
                // has come, this returns false and the preview draw is skipped.
                waitForFrame();
            }
            return frameSeen;
        }
    }

    private void waitForFrame() {
        try {
            // wait releases frameLock while waiting, which lets onFrameAvailable enter and notify.
            frameLock.wait(FRAME_WAIT_MS);
        } catch (InterruptedException ignored) {
        }
    }

    public void setSourceSize(Size size) {
        sourceSize = size;
    }

    public void setOutputSize(Size size) {
        outputSize = size;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setFlipVertical(boolean flip) {
        flipVertical = flip;
    }

    public void setFlipHorizontal(boolean flip) {
        flipHorizontal = flip;
    }

    /**
     * Nine adjustments: brightness, contrast, exposure, warmth, tint, sharpness, highlight,
     * saturation, shadow; 0 leaves the colour as it is.
     */
    public void setColorMatrix(float[] matrix) {
        // Copied, so later changes to the caller's array do not reach the shader; null gives
        // neutral values.
        adjust = matrix == null ? new float[9] : matrix.clone();
    }

    /**
     * Preview transform: translateX, translateY, scaleX, scaleY, rotation. A scale of 0 means 1.
     */
    public void setTransformMatrix(float[] t) {
        // Example: {0.1, 0, 0, 2, 45} becomes {0.1, 0, 1, 2, 45, 1}. A zero scaleX counts as 1,
        // and the alpha is 1.
        transform = new float[]{t[0], t[1], orOne(t[2]), orOne(t[3]), t[4], 1};
    }

    /**
     * Export transform, as ExportConfig carries it: translateX, translateY, scale, rotation,
     * alpha. A scale or alpha of 0 means 1.
     */
    public void setTransform(float[] t) {
        // One scale fills both axes. Example: {0, 0, 1.5, 90, 0} becomes {0, 0, 1.5, 1.5, 90, 1}.
        // A null array resets the transform to identity.
        transform = t == null ? new float[]{0, 0, 1, 1, 0, 1}
                : new float[]{t[0], t[1], orOne(t[2]), orOne(t[2]), t[3], orOne(t[4])};
    }

    private static float orOne(float value) {
        // Negative values count as unset too.
        return value <= 0 ? 1 : value;
    }

    /**
     * The colour fills the frame, the image (if any) covers it, then the frame is drawn on top.
     */
    public void setBackground(Bitmap image, int color) {
        background = image;
        backgroundColor = color;
    }

    /**
     * Drawn over the whole frame.
     */
    public void setDecoration(Bitmap bitmap) {
        decoration = bitmap;
    }

    /**
     * Each entry pixelates the area of its paths (in source pixels) while the frame time, in
     * microseconds, is inside its range.
     */
    public void setMosaic(List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> mosaic) {
        this.mosaic = mosaic;
    }

    /**
     * The filter pass; null draws the frame unchanged.
     */
    public void setEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    public void addTexture(int texture, int order) {
        synchronized (layers) {
            // Keyed by order: adding at an order already in use replaces the texture there.
            layers.put(order, texture);
        }
    }

    public void removeTexture(int texture) {
        synchronized (layers) {
            // values().remove drops one entry holding this texture, the first in ascending order.
            layers.values().remove(texture);
        }
    }

    /**
     * Preview: draws the latest frame of the surface.
     */
    public void drawFrame(long presentationTimeUs) {
        if (isReady()) {
            // latch(false) takes the newest frame without waiting, even if none arrived since the
            // last draw.
            latch(false);
            draw(oesTexture[0], true, texMatrix, true, true, presentationTimeUs);
        }
    }

    /**
     * Export: draws the frame for this time. The decoder has released it just before, so this waits
     * briefly for a frame newer than the last one drawn.
     */
    public void setTimestamp(long presentationTimeUs) {
        // Waits up to FRAME_WAIT_MS only when no new frame has been counted, then latches whatever
        // frame is current.
        latch(true);
        draw(oesTexture[0], true, texMatrix, true, true, presentationTimeUs);
    }

    /**
     * Draws a 2D texture instead of the surface's frame. flipVertical is for bitmaps (stored top row
     * first); effects applies rotation, flips, scaling, transform, colour and mosaic; overlays adds
     * the background image and the decoration.
     */
    public void drawTexture(int texture, boolean flipVertical, boolean effects, boolean overlays, long presentationTimeUs) {
        // Not an OES texture: imageProgram is used, and the flip or identity matrix stands in for
        // the SurfaceTexture's transform.
        draw(texture, false, flipVertical ? FLIP : IDENTITY, effects, overlays, presentationTimeUs);
    }

    /**
     * Draws a texture that is already composed, such as a timeline mix.
     */
    public void drawTexture(int texture) {
        drawTexture(texture, false, false, false, 0);
    }

    /**
     * Export of a timeline: composes every added texture in order.
     */
    public void setMixProgress(int texture) {
        if (begin(false)) {
            synchronized (layers) {
                for (int layer : layers.values()) {
                    // Each layer fills the frame unchanged, with neutral colour and full alpha,
                    // and is blended over the earlier layers.
                    drawQuad(imageProgram, false, layer, IDENTITY, IDENTITY, new float[9], 1, 0);
                }
            }
            // No overlays here: begin still clears to the background colour, but no background
            // image or decoration is drawn.
            end(false);
        }
    }

    private void latch(boolean wait) {
        synchronized (frameLock) {
            if (newFrames == 0 && wait) {
                waitForFrame();
            }
            newFrames = 0;
        }
        // updateTexImage must run on the thread whose context owns the OES texture; it latches the
        // newest queued frame.
        surfaceTexture.updateTexImage();
        // The matrix belongs to the frame just latched and maps quad coordinates to that frame's
        // texture coordinates.
        surfaceTexture.getTransformMatrix(texMatrix);
    }

    private void draw(int texture, boolean oes, float[] texMatrix, boolean effects, boolean overlays, long presentationTimeUs) {
        if (begin(overlays)) {
            if (effects) {
                // With no source size, the output size is used as the base for fitting, so the
                // frame exactly covers the output.
                Size size = sourceSize != null ? sourceSize : outputSize;
                drawQuad(oes ? oesProgram : imageProgram, oes, texture, texMatrix,
                        fill(size, rotation, transform, flipHorizontal, flipVertical), adjust, transform[5], mosaic(presentationTimeUs));
            } else {
                drawQuad(oes ? oesProgram : imageProgram, oes, texture, texMatrix, IDENTITY, new float[9], 1, 0);
            }
            end(overlays);
        }
    }

    /**
     * Binds the frame's framebuffer, clears it to the background colour and draws the background
     * image. False while there is no output size.
     */
    private boolean begin(boolean overlays) {
        Size out = outputSize;
        if (out == null) {
            return false;
        }
        // When the filter changes, the old one is released on this GL thread before the new one
        // draws.
        Encoder filter = encoder != null ? encoder : copy;
        if (filter != drawnEncoder) {
            if (drawnEncoder != null) {
                drawnEncoder.release();
            }
            drawnEncoder = filter;
        }
        // Re-uploaded only when the bitmap object has changed; a recycled bitmap leaves its slot
        // empty.
        upload(0, background);
        upload(1, decoration);
        int[] binding = new int[1];
        // Remembers the caller's framebuffer (0 is the default one of the current EGL surface) so
        // that end can draw back into it.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, binding, 0);
        target = binding[0];
        if (!out.equals(framebufferSize)) {
            allocFramebuffer(framebuffer, frameTexture, out);
            framebufferSize = out;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, out.getWidth(), out.getHeight());
        int color = backgroundColor;
        float alpha = Color.alpha(color) / 255f;
        // Colour channels are multiplied by alpha to match the blend function. Example: red at
        // alpha 128 clears to about (0.5, 0, 0, 0.5).
        GLES20.glClearColor(Color.red(color) / 255f * alpha, Color.green(color) / 255f * alpha, Color.blue(color) / 255f * alpha, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE with ONE_MINUS_SRC_ALPHA is premultiplied blending, which matches the shader's
        // output scaled by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Bitmap image = background;
        if (overlays && bitmapTextures[0] != -1 && image != null) {
            // The background image is fitted to cover the output, with no rotation or transform;
            // FLIP turns its top-row-first storage upright.
            drawQuad(imageProgram, false, bitmapTextures[0], FLIP,
                    fill(new Size(image.getWidth(), image.getHeight()), 0, new float[]{0, 0, 1, 1, 0, 1}, false, false), new float[9], 1, 0);
        }
        return true;
    }

    /**
     * Draws the decoration, then the filter pass into the framebuffer that was bound before.
     */
    private void end(boolean overlays) {
        if (overlays && bitmapTextures[1] != -1) {
            // The decoration is stretched over the whole frame, with no fitting to its aspect
            // ratio.
            drawQuad(imageProgram, false, bitmapTextures[1], FLIP, IDENTITY, new float[9], 1, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
        // The target gets the same viewport as the offscreen frame, which is the output size.
        GLES20.glViewport(0, 0, framebufferSize.getWidth(), framebufferSize.getHeight());
        drawnEncoder.draw(frameTexture[0]);
    }

    /**
     * Places a source of the given size: rotated, scaled to fill the output, then scaled, turned
     * and moved by the transform.
     */
    private float[] fill(Size source, int rotation, float[] t, boolean flipX, boolean flipY) {
        Size out = outputSize;
        // Rotations of 90 or 270 degrees, either sign, swap the source's width and height when
        // fitting.
        boolean sideways = (rotation / 90) % 2 != 0;
        float w = source.getWidth(), h = source.getHeight();
        // Cover scaling: the larger ratio makes the source fill both axes and crops the other.
        // Example: a 1920×1080 source into a 1080×1920 output, unrotated, gives max(0.5625, 1.778)
        // = 1.778, so the width overflows.
        float scale = Math.max(out.getWidth() / (sideways ? h : w), out.getHeight() / (sideways ? w : h));
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        // Applied to a vertex in reverse order: the -1..1 corners are first scaled to half the
        // fitted source size in pixels, then turned, then moved by the transform in pixels, and
        // finally divided into clip space by the output size.
        Matrix.scaleM(m, 0, 2f / out.getWidth(), 2f / out.getHeight(), 1);
        // translateY is negated, so positive values move the frame down the screen.
        Matrix.translateM(m, 0, t[0] * out.getWidth(), -t[1] * out.getHeight(), 0);
        // The angle is negated, so positive degrees turn the frame clockwise on screen.
        Matrix.rotateM(m, 0, -(rotation + t[4]), 0, 0, 1);
        Matrix.scaleM(m, 0, t[2] * w * scale / 2 * (flipX ? -1 : 1), t[3] * h * scale / 2 * (flipY ? -1 : 1), 1);
        return m;
    }

    /**
     * Renders the paths of the mosaic entries active at this time into the mask texture; returns
     * the block size, or 0 when none is active.
     */
    private float mosaic(long presentationTimeUs) {
        List<Pair<GlFilterType, Pair<List<Path>, Range<Long>>>> entries = mosaic;
        List<Path> paths = new ArrayList<>();
        if (entries != null) {
            for (Pair<GlFilterType, Pair<List<Path>, Range<Long>>> entry : entries) {
                // Range.contains includes both ends; entries without paths are skipped.
                if (entry.second.second.contains(presentationTimeUs) && entry.second.first != null) {
                    paths.addAll(entry.second.first);
                }
            }
        }
        if (paths.isEmpty()) {
            return 0;
        }
        // The mask is redrawn only when the active path list differs from the one last drawn, for
        // example when an entry's range starts or ends.
        if (!paths.equals(uploaded[2])) {
            Size size = sourceSize != null ? sourceSize : outputSize;
            // The mask's longer side is 256 px. Example: a 1920×1080 source gives k 0.1333 and a
            // 256×144 mask.
            float k = 256f / Math.max(size.getWidth(), size.getHeight());
            Bitmap mask = Bitmap.createBitmap(Math.max(1, Math.round(size.getWidth() * k)),
                    Math.max(1, Math.round(size.getHeight() * k)), Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(mask);
            canvas.scale(k, k);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Paths are also stroked with round caps one twentieth of the longer side wide, so
            // open strokes cover an area; that is 96 px for a 1920-wide source.
            paint.setStrokeWidth(Math.max(size.getWidth(), size.getHeight()) / 20f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (Path path : paths) {
                canvas.drawPath(path, paint);
            }
            bitmapTextures[2] = TextureUploader.loadTexture(mask, bitmapTextures[2], true);
            uploaded[2] = paths;
        }
        return MOSAIC_BLOCK;
    }

    private void upload(int slot, Bitmap bitmap) {
        // Compared by reference, so changing a bitmap's pixels in place does not upload it again.
        if (bitmap != uploaded[slot]) {
            if (bitmapTextures[slot] != -1) {
                GLES20.glDeleteTextures(1, bitmapTextures, slot);
                bitmapTextures[slot] = -1;
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmapTextures[slot] = TextureUploader.loadTexture(bitmap, -1, false);
            }
            uploaded[slot] = bitmap;
        }
    }

    private void drawQuad(int program, boolean oes, int texture, float[] texMatrix, float[] mvp, float[] adjust, float alpha, float mosaicBlock) {
        GLES20.glUseProgram(program);
        ShaderLoader.bindQuad(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, "uAdjust"), 9, adjust, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        // Texel step for the sharpness taps: one source pixel, or one framebuffer pixel when no
        // source size is set.
        Size size = sourceSize != null ? sourceSize : framebufferSize;
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTexel"), 1f / size.getWidth(), 1f / size.getHeight());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMosaic"), mosaicBlock);
        // Always unit 1: an external and a 2D sampler on one unit make the draw fail.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uMask"), 1);
        // Without a mosaic nothing is bound to unit 1; the shader skips the mask lookup because
        // uMosaic is 0.
        if (mosaicBlock > 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTextures[2]);
            // Unit 0 is made active again so later texture binds go to the frame's unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static void setupTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * (Re)creates a framebuffer with an RGBA texture of the given size; leaves it unbound.
     */
    public static void allocFramebuffer(int[] framebuffer, int[] texture, Size size) {
        TextureUploader.deleteTextures(texture);
        // Framebuffer name 0 is the default one, so it marks that none has been allocated yet.
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        }
        GLES20.glGenTextures(1, texture, 0);
        setupTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Null data allocates storage only; the draws fill in the content.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.getWidth(), size.getHeight(), 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        // Unbound again here, which is why begin binds the framebuffer itself after allocating.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        if (drawnEncoder != null) {
            drawnEncoder.release();
            drawnEncoder = null;
        }
        GLES20.glDeleteProgram(oesProgram);
        GLES20.glDeleteProgram(imageProgram);
        oesProgram = imageProgram = 0;
        TextureUploader.deleteTextures(bitmapTextures);
        TextureUploader.deleteTextures(frameTexture);
        TextureUploader.deleteTextures(oesTexture);
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            framebuffer[0] = 0;
        }
        framebufferSize = null;
        if (surface != null) {
            // The Surface is released before the SurfaceTexture it feeds.
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (frameThread != null) {
            // quitSafely lets frame callbacks already queued run before the thread ends.
            frameThread.quitSafely();
            frameThread = null;
        }
    }
}
