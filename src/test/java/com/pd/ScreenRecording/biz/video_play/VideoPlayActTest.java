/*
 * Drives the video player screen under Robolectric against a recording whose metadata is faked. It
 * checks that the time label and duration come from that metadata, that playback starts by itself
 * after a delay, and that the pause and back buttons act. A second test reads the screen's handler
 * and position runnable by reflection to prove that leaving the screen drops the pending poll.
 * Every test builds the screen through open(), which must register the metadata before the screen
 * is created.
 */
package com.pd.ScreenRecording.biz.video_play;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.pd.ScreenRecording.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActTest {
    /**
     * Metadata is keyed on the same path the intent carries, so the retriever inside the player
     * reads a 720x1280 mp4 lasting 65000 ms. The screen is then built from the intent that
     * actionStart produced on a plain host activity, rather than being launched directly.
     */
    private static ActivityController<VideoPlayAct> open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = app.getCacheDir() + "/2024.01.02.10.20.30.mp4";
        DataSource source = DataSource.toDataSource(app, Uri.parse(path));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayAct.actionStart(list, path);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayAct.class, intent).setup();
    }

    private static void awaitPlaying(GlMergeVideoView video) throws InterruptedException {
        // the auto start runs on the RxJava timer thread, then on the main thread
        for (int i = 0; i < 50 && !video.isPlaying(); i++) {
            // Each round sleeps 100 ms of real time and then runs 100 ms of looper time, for at
            // most 50 rounds, so the final assert fails after about five seconds without playback.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(video.isPlaying());
    }

    @Test
    public void opensARecordingStartsByItselfPausesAndGoesBack() throws Exception {
        VideoPlayAct act = open().get();
        GlMergeVideoView video = act.findViewById(R.id.vv_avp);
        // 65000 ms is 65 s, or 1 min 5 s, so the label reads zero played out of 01:05.
        assertEquals("00:00/01:05", ((TextView) act.findViewById(R.id.tv_avp_time)).getText().toString());
        assertEquals(65000, video.getDuration("2024.01.02.10.20.30.mp4"));
        assertFalse(video.isPlaying());

        awaitPlaying(video);
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_avp_pause).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.iv_avp_play).getVisibility());

        act.findViewById(R.id.iv_avp_pause).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_avp_play).getVisibility());

        act.findViewById(R.id.iv_avp_back).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void leavingWhilePlayingEndsThePositionPolling() throws Exception {
        ActivityController<VideoPlayAct> controller = open();
        VideoPlayAct act = controller.get();
        awaitPlaying(act.findViewById(R.id.vv_avp));
        // Both fields are private, so ReflectionHelpers reads them; the assert below needs the
        // runnable to be queued on that same handler while the video plays.
        Handler handler = ReflectionHelpers.getField(act, "mHandler");
        Runnable polling = ReflectionHelpers.getField(act, "mProgressRunnable");
        assertTrue(handler.hasCallbacks(polling));

        act.findViewById(R.id.iv_avp_back).performClick();
        // Pausing, stopping and destroying the screen must remove the queued poll, so hasCallbacks
        // then reports false for the same runnable.
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(polling));
    }
}
