/*
 * Runs VideoListFrag inside a bare AppCompatActivity against real files in AVFileUtil's record
 * folder, with durations and frames supplied through the MediaMetadataRetriever shadow. The list
 * loads off the main thread, so await alternates short sleeps with main-looper time until a
 * condition holds. Tests cover ordering and the empty view, and the play and compress buttons.
 * They also cover deleting directly and through a MediaStore that demands write consent. GIF
 * export is covered too, including cancel, finishing in the background and closing the list, where
 * HeldFrames holds encoding at its second frame.
 */
package com.pd.ScreenRecording.biz.main.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.video_compress.VideoCompressAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.file.AVFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoListFragTest {
    /**
     * The controller from the latest start(), used to drive lifecycle steps and the result
     * registry.
     */
    private ActivityController<AppCompatActivity> controller;
    /**
     * The list's RecyclerView, looked up by rv_fl once the fragment is attached.
     */
    private RecyclerView rv;

    /** AVFileUtil's folders keep the first test's storage path: each test has them empty. */
    @Before
    @After
    public void emptyFolders() {
        for (String dir : new String[]{AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH(), AVFileUtil.INSTANCE.getSCREEN_IMG_PATH()}) {
            // listFiles returns null when the folder does not exist yet, so that case is skipped.
            File[] files = new File(dir).listFiles();
            if (files != null) for (File f : files) f.delete();
        }
    }

    private File video(String name, long modified, String durationMs) throws Exception {
        // The folder is created first, because emptyFolders only removes files and the folder may
        // not exist yet.
        AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());
        File file = new File(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH(), name);
        assertTrue(file.createNewFile());
        // The last-modified time sets the order: a larger value is newer and is listed first.
        file.setLastModified(modified);
        // The duration is registered under the file path, so a retriever opened on that path reads
        // it.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    private Activity start() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its view exists when rv is looked up.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, VideoListFrag.newInstance()).commitNow();
        rv = controller.get().findViewById(R.id.rv_fl);
        return controller.get();
    }

    /** Runs the main looper while the list loads on the io scheduler, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 20 ms, about six seconds of wall time, before the final assert
        // fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // The real sleep gives the background thread time to work; idling the looper then runs
            // what it posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private int rows() {
        // Counts the adapter's data, which can change before the RecyclerView lays out rows.
        return ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().size();
    }

    private View row(int position, int id) {
        // Needs the row to be laid out, so callers first await a matching child count.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private boolean emptyShown() {
        // The empty view is the single child that lacks the row title tv_il_title, so a list with
        // one real row is not taken for empty.
        return rv.getChildCount() == 1 && rv.getChildAt(0).findViewById(R.id.tv_il_title) == null;
    }

    @Test
    public void listsRecordingsNewestFirstAndShowsEmptyView() throws Exception {
        start();
        // The folder starts empty, so the first load shows the empty view.
        await(this::emptyShown);

        video("old.mp4", 1_000_000L, "5000");
        video("new.mp4", 2_000_000L, "65000");
        // a pull refreshes the list (the first load came with onResume)
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(controller.get().findViewById(R.id.srl_fl), "mListener").onRefresh();
        // Both the data and the laid-out rows are awaited, because rows can lag behind the data.
        await(() -> rows() == 2 && rv.getChildCount() == 2);
        assertEquals("new", ((TextView) row(0, R.id.tv_il_title)).getText().toString());
        // 65000 ms is 65 seconds, shown as 01:05 in minutes and seconds.
        assertEquals("时长: 01:05", ((TextView) row(0, R.id.tv_il_duration)).getText().toString());
        // The title drops the .mp4 extension, and the older file comes second.
        assertEquals("old", ((TextView) row(1, R.id.tv_il_title)).getText().toString());
    }

    @Test
    public void playAndCompressOpenTheirScreensOnTheRow() throws Exception {
        // The file exists before start, so the load on resume lists it.
        File file = video("a.mp4", 1_000_000L, "3000");
        Activity activity = start();
        await(() -> rv.getChildCount() == 1 && rows() == 1);

        row(0, R.id.iv_il_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayAct.class.getName(), play.getComponent().getClassName());
        // Both screens receive the file's full path in key_video_path.
        assertEquals(file.getPath(), play.getStringExtra("key_video_path"));

        row(0, R.id.iv_il_compress).performClick();
        Intent compress = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCompressAct.class.getName(), compress.getComponent().getClassName());
        assertEquals(file.getPath(), compress.getStringExtra("key_video_path"));
    }

    /**
     * The more button opens the confirm dialog, and btn_dcd_right confirms. The looper is idled
     * after each click so that first the dialog and then the deletion run.
     */
    private void confirmDelete() {
        row(0, R.id.iv_il_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dcd_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesFileAndRow() throws Exception {
        File file = video("a.mp4", 1_000_000L, "3000");
        start();
        await(() -> rv.getChildCount() == 1 && rows() == 1);

        confirmDelete();
        // With no consent provider registered, the file is removed and the row dropped at once;
        // the empty view follows once the list lays out.
        assertFalse(file.exists());
        assertEquals(0, rows());
        await(this::emptyShown);
    }

    /** A MediaStore that refuses to delete a row until the user's write consent is given. */
    public static class ConsentMediaStore extends ContentProvider {
        /**
         * The path of the only file this store knows, and whether consent was given. Both are
         * static and set by the test before the provider is registered.
         */
        static String path;
        static boolean granted;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            // The lookup for the file path gets one row with id 7; any other path gets an empty
            // cursor.
            if (args != null && args[0].equals(path)) cursor.addRow(new Object[]{7});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Before consent, delete throws SecurityException, which the fragment is expected to
            // answer with a consent request.
            if (!granted) throw new SecurityException("needs the user's consent");
            // After consent, the delete removes the file itself and reports one row or none.
            return new File(path).delete() ? 1 : 0;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is asked for, the same consent PendingIntent comes back under
            // MediaStore.EXTRA_RESULT.
            Bundle result = new Bundle();
            result.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0,
                    new Intent("consent"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the remaining operations return
         * null or zero.
         */
        public boolean onCreate() { return true; }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void deleteAsksConsentThenRetries() throws Exception {
        File file = video("a.mp4", 1_000_000L, "3000");
        ConsentMediaStore.path = file.getPath();
        ConsentMediaStore.granted = false;
        // Registered under MediaStore's authority, so the app's media-store queries and deletes
        // reach this provider.
        Robolectric.setupContentProvider(ConsentMediaStore.class, MediaStore.AUTHORITY);
        Activity activity = start();
        await(() -> rv.getChildCount() == 1 && rows() == 1);

        confirmDelete();
        // Consent has not been given yet, so both the file and its row stay.
        assertTrue(file.exists());
        assertEquals(1, rows());
        // The consent request was launched as an IntentSender for a result, and its request code
        // is the key to answer it.
        int request = shadowOf(activity).getLastIntentSenderRequest().requestCode;

        ConsentMediaStore.granted = true;
        // Dispatching through the activity result registry reaches the launcher registered for
        // that code, after which the delete is expected to run again.
        controller.get().getActivityResultRegistry().dispatchResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(0, rows());
    }

    @Test
    public void gifWritesTheVideoFramesToTheImageFolder() throws Exception {
        File file = video("a.mp4", 1_000_000L, "300");
        // Frames at 0, 100000 and 200000 µs cover the 300 ms video in 100 ms steps.
        for (int i = 0; i < 3; i++) {
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), i * 100_000L,
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        start();
        await(() -> rv.getChildCount() == 1 && rows() == 1);

        row(0, R.id.iv_il_gif).performClick();
        // The toast marks the end of the background encoding.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only the start of the toast is compared; the rest of its text is not fixed here.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频转gif成功!"));
        // The filter counts only .gif files, so exactly one non-empty GIF must exist.
        File[] gifs = new File(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH()).listFiles((d, n) -> n.endsWith(".gif"));
        assertEquals(1, gifs.length);
        assertTrue(gifs[0].length() > 0);
    }

    /** Frames after the first wait until the test lets them come, so a cancel lands mid-way. */
    @Implements(MediaMetadataRetriever.class)
    public static class HeldFrames extends ShadowMediaMetadataRetriever {
        /**
         * reached opens when a later frame is first requested, and release holds that request
         * until the test counts it down. Both are static, so each test sets fresh latches before
         * use.
         */
        static CountDownLatch reached, release;

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Only timeUs > 0 waits, so the frame at 0 goes through and encoding stops at the
            // second frame.
            if (timeUs > 0) {
                reached.countDown();
                try {
                    // An interrupt ends the wait silently, and the frame is still fetched.
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            // After any wait, the frame comes from the frames registered with
            // ShadowMediaMetadataRetriever.
            return super.getFrameAtTime(timeUs, option);
        }
    }

    /** Starts a GIF whose encoding then waits at its second frame, with its dialog shown. */
    private FragmentManager gifHeld() throws Exception {
        File file = video("a.mp4", 1_000_000L, "300");
        // Only a frame at time 0 is registered here.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        HeldFrames.reached = new CountDownLatch(1);
        HeldFrames.release = new CountDownLatch(1);
        FragmentManager fm = ((AppCompatActivity) start()).getSupportFragmentManager();
        await(() -> rv.getChildCount() == 1 && rows() == 1);

        row(0, R.id.iv_il_gif).performClick();
        // Waits until the second frame has been requested and the dialog tagged ProgressDialog is
        // attached, so the GIF is mid-way when the caller acts.
        await(() -> HeldFrames.reached.getCount() == 0 && fm.findFragmentByTag("ProgressDialog") != null);
        return fm;
    }

    private static int gifs() {
        // Counts the .gif files in the image folder.
        return new File(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH()).listFiles((d, n) -> n.endsWith(".gif")).length;
    }

    @Test
    @Config(shadows = HeldFrames.class)
    public void gifCancelledFromTheDialogLeavesNoFile() throws Exception {
        FragmentManager fm = gifHeld();
        // The close button is pressed while the encoder is held, and the encoder is released only
        // afterwards, so the cancel must take effect once the frame returns.
        fm.findFragmentByTag("ProgressDialog").requireView().findViewById(R.id.iv_dp_close).performClick();
        HeldFrames.release.countDown();
        // No file remains, the dialog is gone, and no toast was shown.
        await(() -> gifs() == 0 && fm.findFragmentByTag("ProgressDialog") == null);
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    @Config(shadows = HeldFrames.class)
    public void gifEndingWhileTheAppIsAwayClosesItsDialogAndReportsSuccess() throws Exception {
        FragmentManager fm = gifHeld();
        // The activity is paused and stopped but not destroyed, so the fragment stays and the GIF
        // is expected to finish.
        controller.pause().stop();
        HeldFrames.release.countDown();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频转gif成功!"));
        assertEquals(1, gifs());
        // The dialog is removed even though the activity was stopped when the work ended.
        await(() -> fm.findFragmentByTag("ProgressDialog") == null);
    }

    @Test
    @Config(shadows = HeldFrames.class)
    public void gifStopsWhenTheListIsClosed() throws Exception {
        gifHeld();
        // Destroying the activity ends the work, so once the frame is released no file is left and
        // no toast is shown.
        controller.pause().stop().destroy();
        HeldFrames.release.countDown();
        await(() -> gifs() == 0);
        assertEquals(null, ShadowToast.getLatestToast());
    }
}
