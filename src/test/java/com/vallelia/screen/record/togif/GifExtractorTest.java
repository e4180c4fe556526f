/*
 * Runs GifExtractor.encoderVideo on frames registered with Robolectric's
 * ShadowMediaMetadataRetriever and checks both the GIF bytes it writes and the callbacks it makes.
 * video() registers 800 x 400 frames that alternate red and blue under one cache path. Listener
 * records the name of every ending callback and the last percent reported. With these, one test
 * checks a full run and the other checks a cancel and a source with no frames.
 */
package com.vallelia.screen.record.togif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GifExtractorTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String video(int frames) {
        String path = new File(ctx.getCacheDir(), "v.mp4").getPath();
        for (int i = 0; i < frames; i++) {
            Bitmap bmp = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(i % 2 == 0 ? Color.RED : Color.BLUE);
            // Frame i is registered at i x 100 000 microseconds, so three frames sit at 0, 100 and
            // 200 ms. Only the shadow holds them; no file is written at the path.
            ShadowMediaMetadataRetriever.addFrame(path, i * 100_000L, bmp);
        }
        return path;
    }

    private static class Listener implements GifExtractor.OnProgressListener {
        /**
         * Names are appended, so two ending callbacks would give a string such as "cancelend" and
         * fail the equality checks.
         */
        String result = "";
        int progress;
        GifExtractor cancelOn;

        public void onProgress(int percent) {
            progress = percent;
            // Cancelling at the first progress report must end the run with onCancel alone.
            if (cancelOn != null) cancelOn.cancel();
        }

        public void onError() { result += "error"; }

        public void onCancel() { result += "cancel"; }

        public void onEnd() { result += "end"; }
    }

    @Test
    public void writesScaledAnimatedGifFromFrames() throws Exception {
        File gif = new File(ctx.getCacheDir(), "a.gif");
        Listener listener = new Listener();
        new GifExtractor().encoderVideo(ctx, video(3), gif.getPath(), 0, 300, 10, 10, 600, 600, listener);

        assertEquals("end", listener.result);
        assertEquals(100, listener.progress);
        byte[] bytes = Files.readAllBytes(gif.toPath());
        assertArrayEquals("GIF89a".getBytes(), Arrays.copyOf(bytes, 6));
        // logical screen 600 x 300 (little endian): 800 x 400 scaled into 600 x 600
        assertArrayEquals(new byte[]{(byte) 0x58, 2, (byte) 0x2c, 1}, Arrays.copyOfRange(bytes, 6, 10));
        int frames = 0;
        // The byte pair 0x21 0xF9 opens a GIF Graphic Control Extension, so three frames are
        // expected to give three of them.
        for (int i = 0; i + 1 < bytes.length; i++) if (bytes[i] == 0x21 && bytes[i + 1] == (byte) 0xF9) frames++;
        assertEquals(3, frames);
        // 0x3B is the GIF trailer, so the file was closed off rather than cut short.
        assertEquals(0x3B, bytes[bytes.length - 1]);
    }

    @Test
    public void cancelAndMissingFramesDeleteTheFile() {
        File gif = new File(ctx.getCacheDir(), "b.gif");
        GifExtractor extractor = new GifExtractor();
        Listener listener = new Listener();
        listener.cancelOn = extractor;
        extractor.encoderVideo(ctx, video(3), gif.getPath(), 0, 300, 10, 10, 600, 600, listener);
        assertEquals("cancel", listener.result);
        assertFalse(gif.exists());

        Listener noFrames = new Listener();
        new GifExtractor().encoderVideo(ctx, new File(ctx.getCacheDir(), "none.mp4").getPath(), gif.getPath(), 0, 300, 10, 10, 600, 600, noFrames);
        assertEquals("error", noFrames.result);
        assertFalse(gif.exists());
    }
}
