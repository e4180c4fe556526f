/*
 * Tests how GlMergeVideoView turns media items and their filters into durations, seek positions
 * and player items. The video helper gives a 10 s, 640x360 item a clip filter, a time-scale
 * filter, or both. The cases check duration and seek mapping for a clipped and time-scaled item,
 * filter replacement on a normal and a header item, and that adding an image whose conversion
 * fails returns to the caller.
 */
package com.dalnolin.mediakit.render.gl;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.filter.FilterParams;
import com.dalnolin.mediakit.queue.TextureQueue;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.models.ScaleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GlMergeVideoViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 10 s video item with the given filters. */
    private GlMediaItem video(String id, GlMediaItem.GlMediaType type, FilterParams clip, FilterParams timeScale) {
        String path = app.getCacheDir() + "/clip.mp4";
        // Every item uses the same path, so each call registers the same metadata again for it.
        DataSource source = DataSource.toDataSource(app, Uri.parse(path));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        Map<GlFilterType, FilterParams> configs = new HashMap<>();
        if (clip != null) {
            configs.put(GlFilterType.EDITOR_CLIP, clip);
        }
        if (timeScale != null) {
            configs.put(GlFilterType.EDITOR_TIMESCALE, timeScale);
        }
        return new GlMediaItem.Builder().setMediaId(id).setMediaUri(Uri.parse(path)).setMediaType(type)
                .setConfig(new GlFilterConfig.Builder(configs).build()).build();
    }

    @Test
    public void aClippedItemCountsItsClipStartOnce() throws Exception {
        GlMergeVideoView view = new GlMergeVideoView(app);
        view.setMediaSource(video("v", GlMediaItem.GlMediaType.TYPE_NORMAL, new FilterParams.ClipConfig(3000, 8000),
                new FilterParams.TimeScaleConfig(Collections.singletonList(new ScaleItem.Builder().setTimeScale(2f).build()))));
        // 5000 ms of clip at twice the speed
        assertEquals(2500, view.getDuration("v"));
        // The view holds a single item, so its total matches that item's duration.
        assertEquals(2500, view.getDuration());

        List<Long> snapshots = new ArrayList<>();
        // Replaces the private texture queue with one that records the source time of each frame
        // request.
        Field queue = GlMergeVideoView.class.getDeclaredField("textureQueue");
        queue.setAccessible(true);
        queue.set(view, new TextureQueue(app) {
            @Override
            public void enqueue(Pair<GlMediaItem, Pair<Size, Long>> request) {
                snapshots.add(request.second.second);
            }
        });
        view.seekTo("v", 1000);
        // 1000 ms maps to the clip start 3000 plus 1000, which is 4000. 6000 ms is past the 2500
        // ms duration, so it lands on the clip end, 8000.
        view.seekTo("v", 6000);
        // source times: 1000 ms into the clip, then its end
        assertEquals(Arrays.asList(4000L, 8000L), snapshots);
    }

    @Test
    public void aNewFilterKeepsTheItemsTypeAndDropsAnOldClip() throws Exception {
        GlMergeVideoView view = new GlMergeVideoView(app);
        // Puts the view into a set-up activity so that it is attached to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.setMediaSource(Arrays.asList(
                video("v", GlMediaItem.GlMediaType.TYPE_NORMAL, new FilterParams.ClipConfig(3000, 8000), null),
                video("h", GlMediaItem.GlMediaType.TYPE_HEADER, null, null)));
        view.setFilter("v", new GlFilterConfig.Builder().build());
        // The empty config drops the 3000..8000 clip, so the duration is the full 10000 ms again.
        assertEquals(10000, view.getDuration("v"));

        view.setFilter("h", new GlFilterConfig.Builder().build());
        Method items = GlMergeVideoView.class.getDeclaredMethod("getMediaItems");
        items.setAccessible(true);
        // h was added after v, but it comes first among the player's media items once its filter
        // is replaced, so the replacement kept its header type.
        assertEquals("h", ((List<com.google.android.exoplayer2.MediaItem>) items.invoke(view)).get(0).mediaId);
    }

    @Test
    public void anImageWhoseConversionFailsDoesNotBlockTheCaller() throws Exception {
        String path = app.getCacheDir() + "/photo.png";
        // Writes a real 64x48 PNG, which the metadata below reports as image/png.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "image/png");
        GlMergeVideoView view = new GlMergeVideoView(app);
        Thread adding = new Thread(() -> view.setMediaSource(new GlMediaItem.Builder()
                .setMediaId("photo").setMediaUri(Uri.parse(path)).build()));
        // Runs as a daemon so that a blocked thread cannot keep the JVM alive after the test.
        adding.setDaemon(true);
        adding.start();
        adding.join(10000);
        // Still alive after 10 s would mean setMediaSource blocked on the failed conversion.
        assertFalse(adding.isAlive());
    }
}
