/*
 * Works on the calling thread: encoderVideo samples frames at even steps through the range, scales
 * them to a size fixed by the first frame and feeds them to the GIF encoder, reporting progress
 * after each step. cancel only sets a volatile flag read between frames, so another thread may
 * call it. The retriever is a field so that videoRelease can free it later; the cancel and error
 * paths free it themselves.
 */
package com.vallelia.screen.record.togif;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * 视频转gif: frames of a video taken with MediaMetadataRetriever, written as an animated GIF.
 */
public class GifExtractor {
    private static final String TAG = "GifExtractor";

    private volatile boolean mCancel;
    private MediaMetadataRetriever mRetriever;

    public interface OnProgressListener {
        void onProgress(int percent);

        void onError();

        void onCancel();

        void onEnd();
    }

    /**
     * Stops a running encoderVideo before its next frame; it then deletes the partial file and
     * calls onCancel.
     */
    public void cancel() {
        mCancel = true;
    }

    /**
     * Writes gifPath from videoPath between startMs and endMs, on the calling thread: frameRate
     * frames per second of video, each shown for delayCs hundredths of a second, scaled down to fit
     * maxWidth x maxHeight. Ends with exactly one of onEnd, onCancel or onError; after onEnd the
     * caller frees the video with videoRelease.
     */
    public void encoderVideo(Context context, String videoPath, String gifPath, long startMs, long endMs,
                             int frameRate, int delayCs, int maxWidth, int maxHeight, OnProgressListener listener) {
        mCancel = false;
        mRetriever = new MediaMetadataRetriever();
        // Microseconds, the unit getFrameAtTime takes; frameRate 10 gives 100000, and a 1500 ms
        // range gives count = 1599999 / 100000 = 15, while a range of zero or less still gives 1.
        long stepUs = 1000000L / frameRate;
        int count = (int) Math.max(1, ((endMs - startMs) * 1000 + stepUs - 1) / stepUs);
        boolean done = false;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(gifPath))) {
            mRetriever.setDataSource(videoPath);
            // Delay comes in hundredths of a second, so delayCs 10 shows each frame for 100 ms.
            ImageOptions options = new ImageOptions().setDelay(delayCs * 10L, TimeUnit.MILLISECONDS);
            GifEncoder encoder = null;
            int width = 0, height = 0;
            int[] pixels = null;
            for (int i = 0; i < count && !mCancel; i++) {
                // OPTION_CLOSEST decodes the frame at that exact time rather than the nearest key
                // frame, which is slower but keeps the steps even.
                Bitmap frame = mRetriever.getFrameAtTime(startMs * 1000 + i * stepUs, MediaMetadataRetriever.OPTION_CLOSEST);
                // A step with no frame is skipped but still counts toward progress.
                if (frame != null) {
                    if (encoder == null) {
                        // The scale never enlarges: a 1080x1920 frame into 480x480 gives min(1,
                        // 0.444, 0.25) = 0.25, so 270x480, and later frames are scaled to that
                        // size.
                        float scale = Math.min(1f, Math.min((float) maxWidth / frame.getWidth(), (float) maxHeight / frame.getHeight()));
                        width = Math.max(1, Math.round(frame.getWidth() * scale));
                        height = Math.max(1, Math.round(frame.getHeight() * scale));
                        encoder = new GifEncoder(out, width, height, 0);
                        pixels = new int[width * height];
                    }
                    Bitmap.createScaledBitmap(frame, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
                    encoder.addImage(pixels, width, options);
                }
                // Integer percent of steps done; with 15 steps it reports 6, 13 and so on up to
                // 100.
                listener.onProgress((i + 1) * 100 / count);
            }
            // With no decoded frame there is nothing to finish, so throwing routes this to the
            // error path.
            if (encoder == null) throw new IOException("no frame in " + videoPath);
            if (!mCancel) {
                encoder.finishEncoding();
                done = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "encoderVideo: ", e);
        }
        // The try has closed the stream by now, so the file is complete when onEnd runs.
        if (done) {
            listener.onEnd();
            return;
        }
        // FileOutputStream created the file before setDataSource ran, so even an early failure
        // leaves one to delete.
        new File(gifPath).delete();
        videoRelease();
        // A cancel that comes after finishEncoding still counts as done, so the flag only chooses
        // between the two failure callbacks.
        if (mCancel) listener.onCancel();
        else listener.onError();
    }

    /**
     * Clears the field, so a second call does nothing; an IOException from release is ignored.
     */
    public void videoRelease() {
        if (mRetriever != null) {
            try {
                mRetriever.release();
            } catch (IOException ignored) {
            }
            mRetriever = null;
        }
    }
}
