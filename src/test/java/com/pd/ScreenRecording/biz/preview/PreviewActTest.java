/*
 * Checks PreviewAct against an empty file in the screen-record directory whose duration is
 * supplied through ShadowMediaMetadataRetriever. Each test opens the activity with the file's path
 * in key_preview_path and clicks play, save or one of the two delete controls. It then checks the
 * file on disk, the next activity started and its extras, and that the preview finishes.
 */
package com.pd.ScreenRecording.biz.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreviewActTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;

    @Before
    public void setUp() throws Exception {
        // The directory is created first so createNewFile has a parent. The file has no content,
        // and its duration comes only from the metadata registered for this exact path, so the
        // activity must be given video.getPath() unchanged.
        AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());
        video = new File(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH(), "2024.01.02.03.04.05.mp4");
        video.createNewFile();
        // 65000 ms is 65 s, one minute and five seconds, which the time label shows as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
    }

    @Test
    public void showsTheDurationAndPlays() {
        PreviewAct activity = open();
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.tv_ap_time)).getText().toString());

        activity.findViewById(R.id.iv_ap_play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayAct.class.getName(), play.getComponent().getClassName());
        // The player gets the same path under key_video_path, and the preview closes as it hands
        // over.
        assertEquals(video.getPath(), play.getStringExtra("key_video_path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAsksFirst() {
        PreviewAct activity = open();
        activity.findViewById(R.id.btn_ap_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DoubleChoiceDialog");

        ((Button) dialog.getDialog().findViewById(R.id.btn_dcd_left)).performClick();
        assertTrue(video.exists());
        ((Button) dialog.getDialog().findViewById(R.id.btn_dcd_right)).performClick();
        assertFalse(video.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveKeepsTheFileAndOpensTheList() {
        PreviewAct activity = open();
        activity.findViewById(R.id.btn_ap_save).performClick();

        assertTrue(video.exists());
        // The extra is read with a default of 0, so a missing KEY_PAGER_INDEX would fail the check
        // for 1.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra(MainAct.KEY_PAGER_INDEX, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteIconDeletesAtOnceAndOpensTheList() {
        PreviewAct activity = open();
        activity.findViewById(R.id.iv_ap_delete).performClick();

        assertFalse(video.exists());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra(MainAct.KEY_PAGER_INDEX, 0));
        assertTrue(activity.isFinishing());
    }

    /**
     * PreviewAct takes its file from the key_preview_path extra, so the activity is built from
     * this intent rather than a bare one.
     */
    private PreviewAct open() {
        Intent intent = new Intent(app, PreviewAct.class).putExtra("key_preview_path", video.getPath());
        return Robolectric.buildActivity(PreviewAct.class, intent).setup().get();
    }
}
