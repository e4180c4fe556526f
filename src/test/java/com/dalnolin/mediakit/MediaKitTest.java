/*
 * Tests MediaKit and the export classes behind it, mostly by reaching into their fields to drive
 * one step at a time. The kit is taken from MediaKit.instance in several tests, so each test
 * clears the listeners it adds and resets the composer task it sets. The listener tests show every
 * registered GlFilterListener getting the same outcome. Further tests show that cancel is
 * forwarded to the composer's current task, and that a failed video or image export leaves its
 * muxer stopped. The SegmentDecoder and VideoExporter tests build their segments with the decoder
 * helper and call the export steps directly.
 */
package com.dalnolin.mediakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.EGL14;
import android.util.Size;

import com.dalnolin.mediakit.compose.ExportConfig;
import com.dalnolin.mediakit.compose.MediaComposer;
import com.dalnolin.mediakit.compose.MediaMuxerWrapper2;
import com.dalnolin.mediakit.compose.MimeType;
import com.dalnolin.mediakit.compose.Mp4CodecEngine;
import com.dalnolin.mediakit.compose.Mp4ImageEngine;
import com.dalnolin.mediakit.compose.SegmentDecoder;
import com.dalnolin.mediakit.compose.VideoExporter;
import com.dalnolin.mediakit.filter.FilterProcessor;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.render.filter.GlFilterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaKitTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records each callback's name in a synchronized list, because the tests read it after
     * awaiting a latch filled from another thread. The latch opens on any outcome (completed,
     * canceled or failed) but never on progress.
     */
    static class Events implements GlFilterListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch ended = new CountDownLatch(1);

        @Override public void onProgress(double progress) { seen.add("progress"); }
        @Override public void onCompleted() { seen.add("completed"); ended.countDown(); }
        @Override public void onCanceled() { seen.add("canceled"); ended.countDown(); }
        @Override public void onFailed(Exception e) { seen.add("failed " + e.getClass().getSimpleName()); ended.countDown(); }
    }

    @Test
    public void everyListenerHearsTheOutcomeUntilRemoved() throws Exception {
        MediaKit kit = MediaKit.instance(context);
        // Start from no listeners so that only this test's two listeners receive the outcome.
        kit.clearRenderListeners();
        Events first = new Events(), second = new Events();
        kit.addRenderListener(first);
        kit.addRenderListener(second);
        // An empty filter list makes the export fail with UnsupportedOperationException, as the
        // next assertions show, and both listeners hear that single failure.
        kit.setFilter(Collections.emptyList(), context.getCacheDir() + "/out.mp4");
        assertTrue(first.ended.await(5, TimeUnit.SECONDS) && second.ended.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("failed UnsupportedOperationException"), first.seen);
        assertEquals(first.seen, second.seen);

        kit.removeRenderListener(second);
        Events third = new Events();
        kit.addRenderListener(third);
        kit.setFilter(Collections.emptyList(), context.getCacheDir() + "/out.mp4");
        assertTrue(third.ended.await(5, TimeUnit.SECONDS));
        // The first listener now has two entries, one failure from each run, while the removed one
        // still has only its first.
        assertEquals(2, first.seen.size());
        assertEquals(1, second.seen.size());
        kit.clearRenderListeners();
    }

    @Test
    public void cancelStopsTheRunningExportAndIsHarmlessWithoutOne() throws Exception {
        MediaKit kit = MediaKit.instance(context);
        // With no export running, cancel must return without throwing.
        kit.cancel();
        // The private mp4Codec field holds the MediaComposer whose currentTask cancel acts on.
        Field field = MediaKit.class.getDeclaredField("mp4Codec");
        field.setAccessible(true);
        MediaComposer composer = (MediaComposer) field.get(kit);
        Mp4CodecEngine engine = new Mp4CodecEngine(context, new DefaultLogger());
        composer.currentTask = engine;
        kit.cancel();
        assertTrue(engine.isCancelled());
        // Reset the task so that the shared kit does not carry this engine into another test.
        composer.currentTask = null;
    }

    @Test
    public void aFailedExportReleasesItsMuxer() {
        Mp4CodecEngine engine = new Mp4CodecEngine(context, new DefaultLogger());
        // no encoder input surface here, so the export stops at its EGL surface
        assertThrows(RuntimeException.class, () -> engine.export(Collections.emptyList(), null, context.getCacheDir() + "/out.mp4",
                MimeType.AVC, new Size(320, 240), 1_000_000, EGL14.EGL_NO_CONTEXT));
        // The export threw, yet its muxer reached STATE_STOPPED, so the failure path still
        // released it.
        assertEquals(MediaMuxerWrapper2.STATE_STOPPED, engine.muxer.getState());
    }

    @Test
    public void anImageToVideoReadsAContentUriAndReleasesItsMuxerOnFailure() throws Exception {
        Uri image = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Opening the content Uri through the resolver now returns the bytes of a 64x48 PNG.
        shadowOf(context.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        Mp4ImageEngine engine = new Mp4ImageEngine(context, image, new DefaultLogger());
        // The engine's size comes from decoding that image, so it is 64x48.
        assertEquals(new Size(64, 48), engine.size);
        assertThrows(RuntimeException.class, () -> engine.prepareTrim(null, context.getCacheDir() + "/image.mp4", MimeType.AVC, 2000));
        assertEquals(MediaMuxerWrapper2.STATE_STOPPED, engine.muxer.getState());
    }

    /**
     * Builds count segments that share one ExportConfig, each trimmed to trimStartUs..trimEndUs.
     */
    private SegmentDecoder decoder(long trimStartUs, long trimEndUs, int count) {
        ExportConfig segment = new ExportConfig.ExportBuilder().setEncoder(new FilterProcessor(context.getResources(), null))
                .setTrim(trimStartUs, trimEndUs).build();
        return new SegmentDecoder(context, Collections.nCopies(count, segment), new DefaultLogger());
    }

    @Test
    public void segmentsCountTheirTrimmedLength() {
        SegmentDecoder decoder = decoder(1_000_000, 5_000_000, 2);
        // Each segment keeps 5_000_000 - 1_000_000 = 4_000_000 µs, so one segment comes before
        // index 1 and two segments make 8_000_000 µs.
        assertEquals(4_000_000, decoder.totalDurationBefore(1));
        assertEquals(8_000_000, decoder.totalDuration());
    }

    @Test
    public void aCommandIsReportedHandledOnlyOnceDrainOutputTookIt() {
        SegmentDecoder decoder = decoder(0, 1_000_000, 1);
        decoder.usesGlRendering = true;
        List<String> seen = new ArrayList<>();
        // The proxy stands in for the callback and records the name of every method called on it,
        // in call order.
        decoder.setCallback((SegmentDecoder.DecoderCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SegmentDecoder.DecoderCallback.class}, (proxy, method, args) -> seen.add(method.getName())));
        assertEquals(1, decoder.onTextureAdded(5, 0));
        decoder.drainOutput();
        assertEquals(1, decoder.onTextureRemoved(5));
        decoder.drainOutput();
        // Each command reaches the callback during the drainOutput that follows it, so the names
        // come out add then remove.
        assertEquals(Arrays.asList("onAdd", "onRemove"), seen);
    }

    @Test
    public void anExportWithoutAudioReportsItsProgress() {
        VideoExporter exporter = new VideoExporter(context, null, new DefaultLogger());
        exporter.decoder = decoder(0, 1_000_000, 1);
        exporter.decoder.usesGlRendering = true;
        List<Double> progress = new ArrayList<>();
        // Cancelling at the first report makes runExport return after one progress value, so the
        // list holds exactly that value.
        exporter.setProgressListener(value -> {
            progress.add(value);
            exporter.cancel();
        });
        exporter.runExport();
        assertEquals(Collections.singletonList(0.5), progress);
    }
}
