/*
 * Produces frames for a text clip without decoding any media. prepare lays the text out into a
 * bitmap, uploads it as a texture and sets a text-drawing shader on the renderer; each drain then
 * draws that texture and hands it to the listener as a frame. position moves one frame step per
 * drain and progress moves the animation from 0 to 1, and once position passes the item's end
 * position the end of stream is reported. open does nothing, pump only drains, and seekTo moves
 * position and progress without an extractor.
 */
package com.dalnolin.mediakit.extractor;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Size;

import com.dalnolin.mediakit.compose.EglCore;
import com.dalnolin.mediakit.gl.SurfaceRenderer;
import com.dalnolin.mediakit.decoder.Decoder;
import com.dalnolin.mediakit.decoder.TrackItem;
import com.dalnolin.mediakit.util.TextureUploader;
import com.dalnolin.mediakit.render.ShaderProgram;
import com.dalnolin.mediakit.render.TextDrawableFactory;
import com.dalnolin.mediakit.render.TextLayoutResult;
import com.dalnolin.mediakit.render.TextLayouter;
import com.dalnolin.mediakit.render.models.TextItem;

import java.util.Arrays;

public class TextDecoder extends Decoder {

    //单位微秒
    private final static long FRAME_US = 33333;
    /**
     * Starts at -1, which is the id passed to loadTexture on the first prepare.
     */
    public int[] textureIds = new int[1];
    /**
     * Animation progress from 0 to 1, passed to drawTexture with every frame.
     */
    public float progress = 0;
    /**
     * Current time in microseconds, sent as each frame's presentation time.
     */
    public long position;

    public TextDecoder(Context context, TrackItem item) {
        super(context, item);
        Arrays.fill(textureIds, -1);
    }

    /**
     * Returns 2 for each drawn frame and 0 otherwise; with no listener nothing is drawn and
     * position does not move.
     */
    @Override
    public int drainOutput(long timeoutUs) {
        if (endOfStream) {
            return 0;
        }
        if (listener != null) {
            // The end position counts as inside: with an end of 100000, frames go out at 0, 33333,
            // 66666 and 99999, and the next call at 133332 ends the stream.
            if (position <= item.getEndPosition()) {
                TextTrackItem item = (TextTrackItem) this.item;
                listener.onFrame(item, this, surfaceRenderer.drawTexture(textureIds[0], progress), position);
                position += FRAME_US;
                // Each frame adds 1000 / (durationMs * 30), a step at 30 frames per second: with
                // 2000 ms it adds 1/60, so progress reaches 1 after 60 frames, and min holds it
                // there.
                progress = Math.min(progress + (1000f / (item.getAnimationDurationMs() * 30)), 1f);
                return 2;
            } else {
                endOfStream = true;
                progress = 0f;
                listener.onEndOfStream(item, this);
                return 0;
            }
        }
        return 0;
    }

    @Override
    public void prepare(EGLContext sharedContext, Size targetSize) {
        TextTrackItem item = (TextTrackItem) this.item;

        TextItem textItem = new TextItem.Builder()
                .setRatioToScreen(item.getRatioToScreen())
                .setSize(item.getSize() * 10)
                .setColor(item.getColor())
                .setTypeface(item.getTypeface())
                .setTypefaceName(item.getTypefaceName())
                .setText(item.getText())
                .setHasShadow(item.getHasShadow())
                .setShadowColor(item.getShadowColor())
                .setShadowRadius(item.getShadowRadius())
                .setAnimation(item.getAnimation())
                .setAnimationDurationMs(item.getAnimationDurationMs())
                .setHasStroke(item.getHasStroke())
                .setStrokeColor(item.getStrokeColor())
                .setStrokeWidth(item.getStrokeWidth())
                .setHasBgColor(item.getHasBgColor())
                .setBgColor(item.getBgColor())
                .setSpacePadding(item.getSpacePadding())
                .setTransform(item.getTransform()[0], item.getTransform()[1], item.getTransform()[2],
                        item.getTransform()[3], item.getTransform()[4]).build();

        TextLayouter layouter = new TextLayouter(textItem);

        TextLayoutResult layoutResult = layouter.layout();

        this.size = new Size(layoutResult.getBitmap().getWidth(), layoutResult.getBitmap().getHeight());

        eglWindow = new EglCore(sharedContext, targetSize.getWidth(), targetSize.getHeight());
        eglWindow.makeCurrent();
        surfaceRenderer = new SurfaceRenderer(context.getResources());
        surfaceRenderer.setup();
        surfaceRenderer.setInputSize(size);
        surfaceRenderer.setOutputSize(targetSize);

        ShaderProgram textDrawable = TextDrawableFactory.create(context.getResources(), item.getAnimation());
        textDrawable.setParams(new ShaderProgram.TextDrawableParams(textItem,
                layoutResult.getTextSize().getWidth(), layoutResult.getTextSize().getHeight(),
                layoutResult.getTextOffset(),
                layoutResult.getBackgroundSize().getWidth(), layoutResult.getBackgroundSize().getHeight(),
                layoutResult.getPadding()));
        surfaceRenderer.setTextDrawable(textDrawable);

        // The current id, -1 on first use, is passed in, and the returned id is kept for
        // drainOutput.
        textureIds[0] = TextureUploader.loadTexture(layoutResult.getBitmap(), textureIds[0], true);

        inputEnded = false;
        endOfStream = false;
        stopped = false;
    }

    @Override
    public void open() {
    }

    @Override
    public void seekTo(long position) {
        // Only the timeline moves here, and progress is clamped so it never passes 1. The position
        // is in µs and the animation length in ms. A seek after the end draws again.
        progress = Math.min(position / 1000f / ((TextTrackItem) item).getAnimationDurationMs(), 1f);
        this.position = position;
        endOfStream = false;
    }

    /**
     * Moves the time only; progress and the end flag stay as they are, unlike seekTo.
     */
    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Drains only, since there is no codec input to feed.
     */
    @Override
    public boolean pump() {
        int result;
        boolean pumped = false;
        do {
            result = drainOutput(0);

            if (result != 0) {
                pumped = true;
            }
        } while (result == 1);
        return pumped;
    }
}
