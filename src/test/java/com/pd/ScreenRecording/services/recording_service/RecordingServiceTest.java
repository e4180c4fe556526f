/*
 * Runs the recording service end to end under Robolectric with native graphics: recording with the
 * stored settings, control from its notification, failures while creating or finishing the file,
 * and screenshots read from an ImageReader. The test registers itself on EventBus and keeps every
 * posted event in order, so assertions look at the sequence or at the newest event of a type.
 * Consent is faked by withConsent, which puts a proxy media projection into the extras the service
 * reads. The codec list gets an AVC surface encoder and an AAC encoder before each test.
 */
package com.pd.ScreenRecording.services.recording_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.bratalia.screenrecord.library.MyThreadPoolManager;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.bratalia.screenrecord.library.screenshot.ScreenshotManage;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.biz.preview.PreviewAct;
import com.pd.ScreenRecording.event.record.RecordErrorEvent;
import com.pd.ScreenRecording.event.record.RecordPauseEvent;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordResumeEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdPauseEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdResumeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.video_list.GetImgListEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent in posting order; last() scans it for the newest event of a type.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Set only in the recording test, where FloatingService must exist to receive the
     * notification's commands; tearDown destroys it when it is set.
     */
    private ServiceController<FloatingService> floating;

    /**
     * EventBus delivers an event to subscribers of its supertypes by default, so an Object
     * parameter receives every event posted while the test is registered.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // The manager instances are static and outlive a single test, so both are cleared before
        // each test starts.
        ReflectionHelpers.setStaticField(ScreenRecorderManage.class, "sManager", null);
        ReflectionHelpers.setStaticField(ScreenshotManage.class, "sManager", null);
        // The video encoder is given the surface colour format, which is the input the recorder is
        // set up to use; the audio encoder gets none.
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, false);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (floating != null) floating.destroy();
    }

    @Test
    public void startWithoutConsentAsksForIt() {
        // The intent has no consent extras, so the service sends the user to CapturePermissionAct
        // for recording, with key_is_screenshot false, and posts no event.
        RecordingService service = Robolectric.buildService(RecordingService.class, command(RecordingService.SCREEN_RECORDING_START)).create().startCommand(0, 1).get();
        // API 34 takes the mediaProjection type only after the consent
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CapturePermissionAct.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("key_is_screenshot", true));
        assertTrue(events.isEmpty());
    }

    @Test
    public void recordsWithTheSavedSettingsAndObeysTheNotification() {
        SPManager.INSTANCE.setRecordResolution("720p");
        SPManager.INSTANCE.setRecordOrientation("横向");
        SPManager.INSTANCE.setFrameSetting("30fps建议");
        SPManager.INSTANCE.setOpenMic(true);
        SPManager.INSTANCE.setCountdown("3秒");
        SPManager.INSTANCE.setFrontCamera(true);
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                withConsent(command(RecordingService.SCREEN_RECORDING_START))).create().startCommand(0, 1);
        // A zero duration runs only what is due now: the bind, the ready state and the start of
        // the countdown.
        idle(Duration.ZERO);
        // The bind that brings up FloatingService, the subscriber of the notification's commands
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        floating = Robolectric.buildService(FloatingService.class).create();

        assertEquals(ScreenRecorderManage.RecordingState.READY, RecordingService.getRecordingState());
        // 3000 ms covers the three-second countdown, and the extra 300 ms lets the posts that
        // follow it run.
        idle(Duration.ofMillis(3300)); // the countdown
        assertEquals(ScreenRecorderManage.RecordingState.RECORDING, RecordingService.getRecordingState());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());
        assertEquals(RecordReadyEvent.class, events.get(0).getClass());
        assertEquals(RecordStartEvent.class, events.get(1).getClass());
        assertTrue(cameraShown());
        Object recordBack = ReflectionHelpers.getField(ScreenRecorderManage.Companion.getInstance(), "mRecordBack");
        // The RecordBack's mMediaRecorder is the recorder that was configured, and its shadow
        // reports what was set. For the width, 470 scaled by 720/320 is 1057.5, and the recorder
        // got 1058.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(recordBack, "mMediaRecorder"));
        // Robolectric's 320x470 screen at 720 wide, turned to landscape
        assertEquals(1058, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());

        // One second of looper time yields one tick, which both the time event and the
        // notification's time text show.
        idle(Duration.ofSeconds(1));
        assertEquals("00:01", ((RecordTimeEvent) last(RecordTimeEvent.class)).getText());
        assertEquals("00:01", notificationText(R.id.tv_rvr_time));
        assertEquals("暂停", notificationText(R.id.tv_rvr_pause));

        // Each tap runs the full loop: notification click, command event, started service intent,
        // and that intent fed back as a start command. Pause, resume and stop all go this way.
        tapNotification(service, R.id.rl_rvr_pause, RcmdPauseEvent.class);
        assertEquals(ScreenRecorderManage.RecordingState.PAUSED, RecordingService.getRecordingState());
        assertNotNull(last(RecordPauseEvent.class));
        assertEquals("继续", notificationText(R.id.tv_rvr_pause));

        tapNotification(service, R.id.rl_rvr_pause, RcmdResumeEvent.class);
        assertNotNull(last(RecordResumeEvent.class));
        tapNotification(service, R.id.rl_rvr_stop, RcmdStopEvent.class);

        assertNotNull(last(RecordStopEvent.class));
        // On stop, the time event carries an empty text, the camera overlay is removed, the
        // preview screen opens with the saved file's path, and that path goes to the media
        // scanner.
        assertEquals("", ((RecordTimeEvent) last(RecordTimeEvent.class)).getText());
        assertEquals(ScreenRecorderManage.RecordingState.STOPPED, RecordingService.getRecordingState());
        assertFalse(cameraShown());
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewAct.class.getName(), preview.getComponent().getClassName());
        String path = preview.getStringExtra("key_preview_path");
        // The file name is a four-digit group and five two-digit groups separated by dots, inside
        // a Movies directory.
        assertTrue(path, path.matches(".*/Movies/\\d{4}(\\.\\d\\d){5}\\.mp4"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertEquals("开始", notificationText(R.id.tv_rvr_pause));
        // Destroying the service undoes the one bind it made to FloatingService.
        service.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aFileThatCannotBeCreatedEndsInAnError() {
        // Registered under the media authority, this provider returns null for an insert, so no
        // file uri exists and recording ends before the ready state.
        Robolectric.setupContentProvider(RefusingMediaStore.class, "media");
        Robolectric.buildService(RecordingService.class,
                withConsent(command(RecordingService.SCREEN_RECORDING_START))).create().startCommand(0, 1);
        idle(Duration.ZERO);

        assertNotNull(last(RecordErrorEvent.class));
        assertNull(last(RecordReadyEvent.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("录制发生错误"));
        assertEquals(ScreenRecorderManage.RecordingState.STOPPED, RecordingService.getRecordingState());
        // The notification goes back to the label it shows after a completed stop.
        assertEquals("开始", notificationText(R.id.tv_rvr_pause));
    }

    @Test
    @Config(shadows = FailingStop.class)
    public void aStopThatFailsDropsTheUnplayableFile() {
        // With the countdown off, recording starts within the first idle, so mUri is already set
        // when it is read.
        SPManager.INSTANCE.setCountdown("关闭");
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                withConsent(command(RecordingService.SCREEN_RECORDING_START))).create().startCommand(0, 1);
        idle(Duration.ZERO);
        Uri video = ReflectionHelpers.getField(ReflectionHelpers.getField(ScreenRecorderManage.Companion.getInstance(), "mRecordBack"), "mUri");

        // The shadow's stop throws, so the service posts an error, and the content resolver
        // records that video uri as deleted.
        service.withIntent(command(RecordingService.SCREEN_RECORDING_STOP)).startCommand(0, 2);
        idle(Duration.ZERO);
        assertNotNull(last(RecordErrorEvent.class));
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(video));
    }

    /** MediaRecorder.stop as it fails when no data came in. */
    @Implements(MediaRecorder.class)
    public static class FailingStop extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    public void screenshotSavesTheDisplayedFrameAsPng() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The first inserted image row gets an in-memory stream, so the PNG written to it can be
        // decoded back.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), png);
        Robolectric.buildService(RecordingService.class, withConsent(command(RecordingService.SCREENSHOT))).create().startCommand(0, 1);
        // The ball is hidden before the shot, and 800 ms of looper time is given for the capture
        // to begin; it is shown again after saving.
        assertEquals(FloatingService.FLOAT_BALL_HIDE, shadowOf(app).getNextStartedService().getAction());
        idle(Duration.ofMillis(800));

        showRedFrame();
        awaitSaved();

        assertNotNull(last(GetImgListEvent.class));
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // 320 is the width of Robolectric's 320x470 screen, and (160, 200) lies inside it, in the
        // red fill.
        assertEquals(320, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(160, 200));
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(path, path.matches(".*/Pictures/\\d{4}(\\.\\d\\d){5}\\.png"));
        assertEquals(FloatingService.FLOAT_BALL_SHOW, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void destroyAfterAShotUnbindsNothingItNeverBound() {
        // A screenshot never binds to FloatingService, so destroying the service unbinds nothing.
        Robolectric.buildService(RecordingService.class, withConsent(command(RecordingService.SCREENSHOT))).create().startCommand(0, 1).destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void aScreenshotWhoseFileCannotBeOpenedFailsAndTheNextOneRuns() {
        // This provider returns row 1 for an insert but defines no openFile. ContentProvider's
        // default openFile throws FileNotFoundException, so opening the row for writing fails.
        Robolectric.setupContentProvider(UnwritableMediaStore.class, "media");
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                withConsent(command(RecordingService.SCREENSHOT))).create().startCommand(0, 1);
        idle(Duration.ofMillis(800));
        service.withIntent(withConsent(command(RecordingService.SCREENSHOT))).startCommand(0, 2);
        idle(Duration.ofMillis(800));

        // Two toasts show that the second request ran its own attempt after the first one failed.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("截图失败,请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShotAskedForWhileTheLastOneSavesLeavesItsPictureAlone() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), png);
        // Row 2 is the target of the second shot; only row 1's bytes are checked.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external_primary/images/media/2"), new ByteArrayOutputStream());
        // Both pool threads busy, so the first save waits until the second shot was asked for
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            MyThreadPoolManager.Companion.getInstance().getExecutor().execute(() -> {
                try { busy.await(); } catch (InterruptedException ignored) { }
            });
        }
        try {
            ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                    withConsent(command(RecordingService.SCREENSHOT))).create().startCommand(0, 1);
            idle(Duration.ofMillis(800));
            showRedFrame();
            // The second command carries no consent extras and is sent while the first save is
            // still queued behind the blocked tasks.
            service.withIntent(command(RecordingService.SCREENSHOT)).startCommand(0, 2);
            idle(Duration.ofMillis(800));
        } finally {
            // Released in finally, so the pool threads never stay blocked, even when something
            // above throws.
            busy.countDown();
        }
        awaitSaved();

        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // Still red: the pending save wrote the first frame, and the second shot did not change
        // it.
        assertEquals(Color.RED, saved.getPixel(160, 200));
    }

    /** A notification button: its broadcast, the command event, and the service call it becomes. */
    private void tapNotification(ServiceController<RecordingService> service, int button, Class<?> command) {
        // Each call inflates the RemoteViews again, and clicking the inflated button fires that
        // button's pending intent.
        notificationView().findViewById(button).performClick();
        idle(Duration.ZERO);
        assertNotNull(last(command));
        Intent next = shadowOf(app).getNextStartedService();
        service.withIntent(next).startCommand(0, 2);
        idle(Duration.ZERO);
    }

    /** The frame the virtual display would show, in the shot's reader. */
    private void showRedFrame() {
        ImageReader reader = ReflectionHelpers.getField(ScreenshotManage.Companion.getInstance(), "mImageReader");
        // Red is drawn straight into the reader's surface with a hardware canvas, which works here
        // under the native graphics mode. The 250 ms of looper time lets the reader's listener
        // run.
        Canvas canvas = reader.getSurface().lockHardwareCanvas();
        canvas.drawColor(Color.RED);
        reader.getSurface().unlockCanvasAndPost(canvas);
        idle(Duration.ofMillis(250));
    }

    /** Waits for the save on the pool thread to post its event. */
    private void awaitSaved() throws InterruptedException {
        // Each round sleeps 20 ms of real time, because the save runs on a pool thread, then runs
        // 100 ms of looper time to deliver the event it posted; there are at most 100 rounds.
        for (int i = 0; i < 100 && last(GetImgListEvent.class) == null; i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(100));
        }
    }

    /** FloatCamera's preview window over other apps. */
    private boolean cameraShown() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Any SurfaceView among the overlay windows counts as the camera preview.
            if (view instanceof SurfaceView) return true;
        }
        return false;
    }

    private Object last(Class<?> type) {
        Object found = null;
        for (Object event : events) {
            // Each match overwrites the last one, so the result is the newest match, or null when
            // there is none.
            if (type.isInstance(event)) found = event;
        }
        return found;
    }

    private static void idle(Duration duration) {
        // Advances the clock and runs tasks that fall due within that span, then runs whatever is
        // due at the new time.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View notificationView() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Only the first notification is read; apply inflates its content view into a new view
        // tree, so its texts and clicks can be checked.
        return notification.contentView.apply(app, null);
    }

    private String notificationText(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    private Intent command(String action) {
        return new Intent(app, RecordingService.class).setAction(action);
    }

    /** Adds what the system's consent screen returns: a result code and an intent holding the projection. */
    private static Intent withConsent(Intent command) {
        Binder binder = new Binder();
        // The proxy answers asBinder with the binder and any boolean method with true. Any int
        // method gets its first argument back, or 0 when it has none, and every other method gets
        // null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? binder
                                : method.getReturnType() == boolean.class ? (Object) true
                                : method.getReturnType() == int.class ? (Object) (args == null ? 0 : (int) args[0]) : null);
        // Attaching the proxy makes queryLocalInterface on the binder return it, so calls stay in
        // the process.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        // intent_data and intent_code are the extras the service reads as the consent result, and
        // RESULT_OK marks consent as granted.
        return command.putExtra("intent_data", new Intent().putExtras(extras)).putExtra("intent_code", Activity.RESULT_OK);
    }

    private static void addEncoder(String mime, boolean video) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        if (video) capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setIsEncoder(true)
                .setCapabilities(capabilities.build()).build());
    }

    /** A media store that takes no new files. */
    public static class RefusingMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A media store that takes new rows but cannot open their files. */
    public static class UnwritableMediaStore extends RefusingMediaStore {
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
    }
}
