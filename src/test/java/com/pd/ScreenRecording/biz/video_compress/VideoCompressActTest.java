/*
 * Tests VideoCompressAct on a 5 MiB sparse file that Robolectric describes as a 1080×2400, 10 s
 * MP4. It reads the size and bitrate labels, moves the resolution and bitrate bars, and then
 * reads, by reflection, the compress settings MediaKit's composer received. No codec exists under
 * Robolectric, so each export fails on a worker thread, and the tests wait for the failure toast.
 * They check that the progress dialog is gone and that MediaKit's listener list grows by one per
 * save and shrinks back on destroy.
 */
package com.pd.ScreenRecording.biz.video_compress;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnolin.mediakit.MediaKit;
import com.dalnolin.mediakit.compose.MediaComposer;
import com.dalnolin.mediakit.filter.FilterParams;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.render.gl.GlMediaItem;
import com.pd.ScreenRecording.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressActTest {
    private static String text(VideoCompressAct act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * setProgress from code reports fromUser as false, so the listener is called again with true
     * to act like a user drag.
     */
    private static void drag(VideoCompressAct act, int id, int progress) {
        SeekBar bar = act.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * setLength makes a 5 × 1048576 = 5,242,880 byte file without writing data, which the label
     * shows as 5.00MB. The metadata is keyed by a DataSource built from the same path the activity
     * is given. The activity is launched through actionStart from a plain activity, so the intent
     * carries the path the way callers send it.
     */
    private static ActivityController<VideoCompressAct> open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = app.getCacheDir() + "/rec.mp4";
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(5 * 1048576);
        }
        DataSource source = DataSource.toDataSource(app, Uri.parse(path));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2400");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");

        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCompressAct.actionStart(list, path);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(VideoCompressAct.class, intent).setup();
    }

    /**
     * Reads a private MediaKit field by name from the object that instance() returns; a renamed
     * field throws NoSuchFieldException.
     */
    private static Object mediaKitField(String name) throws Exception {
        Field field = MediaKit.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(MediaKit.instance(RuntimeEnvironment.getApplication()));
    }

    private static void awaitToast() throws InterruptedException {
        // no codec exists here: the export fails on its worker thread
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsSizesForTheChosenSettingsAndExportsWithThem() throws Exception {
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/rec.mp4";
        VideoCompressAct act = open().get();
        assertEquals("00:00/00:10", text(act, R.id.tv_avc_time));
        assertEquals("压缩前: 5.00MB", text(act, R.id.tv_avc_origin_size));
        // 2 Mbps over 10 s
        assertEquals("压缩后: 2.38MB", text(act, R.id.tv_avc_compress_size));
        // The bitrate label shows 2,000,000 / 1,048,576 ≈ 1.91. The size above it is 2,000,000
        // bit/s × 10 s / 8 = 2,500,000 bytes, which is 2.38 in the same MiB units.
        assertEquals("1.91MB", text(act, R.id.tv_avc_bitrate));

        drag(act, R.id.sb_avc_resolution, 1);
        drag(act, R.id.sb_avc_bit, 1000000);
        // 3,000,000 bit/s × 10 s / 8 = 3,750,000 bytes, which is 3.58 MiB. The export checks below
        // confirm that bar value 1000000 gave that 3,000,000 bitrate.
        assertEquals("压缩后: 3.58MB", text(act, R.id.tv_avc_compress_size));

        act.findViewById(R.id.tv_avc_save).performClick();
        // The composer held in MediaKit's mp4Codec field keeps the items the save handed over; the
        // first carries the compress config and the source Uri.
        GlMediaItem item = ((MediaComposer) mediaKitField("mp4Codec")).mediaItems.get(0);
        FilterParams.CompressConfig compress = (FilterParams.CompressConfig) item.getConfig().getConfigs().get(GlFilterType.EDITOR_COMPRESS);
        // bar position 1 is level 2 of RecordUtils: 540 wide, same aspect
        assertEquals(540, compress.getWidth());
        // 2400 × 540 / 1080 = 1200, so the height keeps the source's proportions.
        assertEquals(1200, compress.getHeight());
        assertEquals(3000000, compress.getBitrate());
        assertEquals(Uri.parse(path), item.getMediaUri());

        // the export fails, the dialog goes and a toast says so
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频压缩失败"));
    }

    @Test
    public void aFailureInTheBackgroundClosesItsDialogAndEachSaveKeepsOneListener() throws Exception {
        ActivityController<VideoCompressAct> controller = open();
        VideoCompressAct act = controller.get();
        Collection<?> listeners = (Collection<?>) mediaKitField("listeners");
        int before = listeners.size();
        // the export waits on the composer until the user has left the app
        synchronized (mediaKitField("mp4Codec")) {
            act.findViewById(R.id.tv_avc_save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop();
        }
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频压缩失败"));
        assertNull(act.getSupportFragmentManager().findFragmentByTag("progressdialog"));

        // After the restart, one more save leaves exactly one listener above the starting count,
        // and destroying the activity brings the count back to where it began.
        controller.start().resume();
        act.findViewById(R.id.tv_avc_save).performClick();
        assertEquals(before + 1, listeners.size());
        controller.pause().stop().destroy();
        assertEquals(before, listeners.size());
    }
}
