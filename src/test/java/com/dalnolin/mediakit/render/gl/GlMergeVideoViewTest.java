package com.dalnolin.mediakit.render.gl;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dalnolin.mediakit.filter.FilterParams;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GlMergeVideoViewTest {
    @Test
    public void anImageWhoseConversionFailsDoesNotBlockTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = app.getCacheDir() + "/photo.png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "image/png");
        GlMergeVideoView view = new GlMergeVideoView(app);
        Thread adding = new Thread(() -> view.setMediaSource(new GlMediaItem.Builder()
                .setMediaId("photo").setMediaUri(Uri.parse(path)).build()));
        adding.setDaemon(true);
        adding.start();
        adding.join(10000);
        assertFalse(adding.isAlive());
    }
}
