/*
 * Runs screen recording and screenshots as a foreground service and mirrors the recorder's state
 * in a custom ongoing notification. Commands arrive as intent actions in onStartCommand. Start and
 * screenshot both need the stored screen-capture consent result, and without it they open the
 * permission activity instead. Both paths share the single MediaProjection in
 * recordMediaProjection: it is created lazily by getRecordMediaProjection, and stopped when a
 * recording ends or after a shot taken while no recording is active. Status callbacks from the
 * recorder singleton post EventBus events and rewrite the RemoteViews, whose buttons send
 * broadcast PendingIntents carrying the CMD_* actions.
 */
package com.pd.ScreenRecording.services.recording_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.capture_permission.CapturePermissionAct;
import com.pd.ScreenRecording.biz.preview.PreviewAct;
import com.pd.ScreenRecording.event.record.RecordErrorEvent;
import com.pd.ScreenRecording.event.record.RecordPauseEvent;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordResumeEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.video_list.GetImgListEvent;
import com.pd.ScreenRecording.event.video_list.GetVideoListEvent;
import com.pd.ScreenRecording.services.floating_service.FloatingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.ServiceManageUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.notification.NotificationUtil;
import com.pd.ScreenRecording.util.notification.StatusBarUtil;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;
import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage.RecordingState;
import com.bratalia.screenrecord.library.screenshot.ScreenshotManage;

import org.greenrobot.eventbus.EventBus;

public class RecordingService extends Service {
    private static final String TAG = "RecordingService";
    /**
     * handleIntent dispatches on the start, pause, resume, stop and screenshot actions; any other
     * action reaching onStartCommand is ignored there.
     */
    public static final String SCREEN_RECORDING_START = "recorder.services.action.start";
    public static final String SCREEN_RECORDING_STOP = "recorder.services.action.stop";
    public static final String SCREEN_RECORDING_PAUSE = "recorder.services.action.pause";
    public static final String SCREEN_RECORDING_RESUME = "recorder.services.action.resume";
    public static final String SCREEN_RECORDING_READY = "recorder.services.action.ready";
    public static final String SCREEN_RECORDING_TIME = "recorder.services.action.time";
    public static final String KEY_RECORD_TIME = "key_record_time";

    public static final String SCREENSHOT = "recorder.services.action.screenshot";

    /**
     * CMD_* values are broadcast actions carried by the notification's PendingIntents. Only the
     * four record actions are added to intentFilter, so CMD_EMPTY, used by the disabled stop
     * button, matches no receiver registered here.
     */
    public static final String CMD_RECORD_START = "cmd_record_start";
    public static final String CMD_RECORD_STOP = "cmd_record_stop";
    public static final String CMD_RECORD_PAUSE = "cmd_record_pause";
    public static final String CMD_RECORD_RESUME = "cmd_record_resume";
    public static final String CMD_SCREENSHOT = "cmd_record_screenshot";
    public static final String CMD_EMPTY = "cmd_record_empty";

    /**
     * Seconds since the epoch, cast to int once when the class loads, so every instance in the
     * process reuses the same id. Each notify call with it therefore replaces the foreground
     * notification instead of adding another.
     */
    private static int NOTIFICATION_ID = (int) (System.currentTimeMillis() / 1000);
    private RemoteViews mRemoteViews;
    private Notification mNotification;
    private NotificationManagerCompat manager;

    private RecordServiceBinder mBinder;
    /**
     * Set only inside mFloatServiceConnection, so it becomes true when FloatingService actually
     * connects, not when bindService is called.
     */
    private boolean isBinderConnection;

    /**
     * Holds the consent result for the life of this instance; mRecordResultCode stays 0 until a
     * command supplies one.
     */
    private Intent mRecordResultIntent = null;
    private int mRecordResultCode = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get no IBinder; commands reach this service only through
        // onStartCommand intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per instance, before any onStartCommand, so the receiver, the channel and the
        // foreground notification exist before the first command is handled.
        init();
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // A sticky restart by the system delivers a null intent, which handleIntent drops without
        // acting.
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Only a connection that startRecording made is unbound; a shot alone binds nothing.
        if (isBinderConnection) {
            unbindService(mFloatServiceConnection);
        }
        // Balances the registerReceiver call in init; both run exactly once per instance.
        unregisterReceiver(notificationActionReceiver);
        NotificationUtil.INSTANCE.deleteNotification();
        mScreenRecorderManage.removeRecordStatusCallBack("RecordingService");
        // Only a RECORDING or PAUSED recorder is stopped, so destroying an idle service does not
        // call stopRecording.
        if (mScreenRecorderManage.recordStatus() == ScreenRecorderManage.RecordingState.PAUSED || mScreenRecorderManage.recordStatus() == ScreenRecorderManage.RecordingState.RECORDING) {
            mScreenRecorderManage.stopRecording();
        }
        // Releases a projection left over from a recording or shot that never reached its own
        // cleanup.
        if (recordMediaProjection != null) {
            recordMediaProjection.stop();
            recordMediaProjection = null;
        }
    }

    @Nullable
    private NotificationActionReceiver notificationActionReceiver = new NotificationActionReceiver();

    /**
     * Process-wide recorder singleton; getRecordingState reads the same instance statically.
     */
    private ScreenRecorderManage mScreenRecorderManage = ScreenRecorderManage.Companion.getInstance();

    private IntentFilter intentFilter = new IntentFilter();


    private void init() {
        intentFilter.addAction(CMD_RECORD_START);
        intentFilter.addAction(CMD_RECORD_STOP);
        intentFilter.addAction(CMD_RECORD_PAUSE);
        intentFilter.addAction(CMD_RECORD_RESUME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the receiver is registered as not exported, so it is not offered to
            // broadcasts from other apps.
            registerReceiver(notificationActionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(notificationActionReceiver, intentFilter);
        }

        // Must be assigned before createNotificationChannel, which calls it.
        manager = NotificationManagerCompat.from(this);
        // The channel has to exist before the first notification is posted on API 26+, and its id
        // must match the "CHANNEL_ONE_ID" used by createNotification.
        createNotificationChannel();
        createRemoteViews();
        mNotification = createNotification();
        // The service goes into the foreground as soon as it is created, before any command is
        // handled. API 34 refuses the mediaProjection type before the user's consent: until then
        // the service runs as dataSync (getRecordMediaProjection switches it).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, mNotification);
        }
    }

    public class RecordServiceBinder extends Binder {
        RecordingService getService() {
            return RecordingService.this;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance with no sound and no vibration; VISIBILITY_SECRET keeps the
            // channel off the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_ONE_ID", "CHANNEL_ONE_ID", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(null);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    private void createRemoteViews() {
        // Builds the idle layout: the pause area starts a recording, the stop button is greyed and
        // inert, and the timer shows 00:00. onStopCallback restores this same state.
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.remote_view_record);
        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, CMD_RECORD_START));

        mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.GONE);

        mRemoteViews.setImageViewResource(R.id.iv_rvr_stop, R.mipmap.ic_stop_disabled);
        // CMD_EMPTY gets request code 0 and no registered receiver, so tapping stop while idle has
        // no effect here.
        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_stop, getPendingIntent(this, CMD_EMPTY));

        mRemoteViews.setTextColor(R.id.tv_rvr_time, ContextCompat.getColor(getApplicationContext(), R.color.remote_view_record_tv_color_disabled));
        mRemoteViews.setTextViewText(R.id.tv_rvr_time, "00:00");
    }

    private Notification createNotification() {
        // Every call builds a whole new Notification from the current mRemoteViews, stores it in
        // mNotification and returns it, so RemoteViews changes appear only after a rebuild and
        // notify.
        mNotification = new NotificationCompat
                .Builder(this, "CHANNEL_ONE_ID")
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setSmallIcon(R.mipmap.ic_recorder_app_icon)
                .setTicker("")
                .setVibrate(null)
                .setOngoing(true)
                .setCustomContentView(mRemoteViews)
                .setCustomBigContentView(mRemoteViews)
                .setChannelId("CHANNEL_ONE_ID")
                .build();
        return mNotification;
    }

    private void navToPreview(boolean isImage, String path) {
        // Uses the application context because the call comes from recorder callbacks, not from an
        // activity.
        PreviewAct.actionStart(BaseApp.Companion.getContext(), isImage, path);
    }


    /**
     * Tracks the FloatingService binding made in startRecording; onDestroy unbinds only while
     * isBinderConnection is true.
     */
    private ServiceConnection mFloatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBinderConnection = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBinderConnection = false;
        }
    };

    private void navToPermission(boolean isScreenShot) {
        // Opens the consent screen; the boolean tells it whether the request is for a screenshot
        // (true) or a recording (false).
        CapturePermissionAct.actionStart(this, isScreenShot);
    }

    private void handleIntent(Intent intent) {
        // A null intent or an action-less intent does nothing.
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case SCREEN_RECORDING_START:
                handleRecordStart(intent);
                break;
            case SCREEN_RECORDING_PAUSE:
                handleRecordPause();
                break;
            case SCREEN_RECORDING_RESUME:
                handleRecordResume();
                break;
            case SCREEN_RECORDING_STOP:
                handleRecordStop();
                break;
            case SCREENSHOT:
                handleScreenShot(intent);
                break;
            default:
                break;
        }

    }

    private void handleRecordStart(Intent intent) {
        Log.d(TAG, "handleRecordStart: ");
        // Consent is needed when no result is stored, or on API 31+ when no live projection
        // exists. On API 33, a second start after onStopCallback nulled the projection without
        // "intent_data" opens the permission screen. On API 30 the stored result is reused and
        // startRecording proceeds.
        if (mRecordResultIntent == null || (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && recordMediaProjection == null)) {
            if (intent.getParcelableExtra("intent_data") == null) {
                navToPermission(false);
                return;
            }
            mRecordResultIntent = intent.getParcelableExtra("intent_data");
            // A missing "intent_code" extra becomes -1, which getMediaProjection receives as the
            // result code.
            mRecordResultCode = intent.getIntExtra("intent_code", -1);
        }
        startRecording();
    }

    private void handleRecordStop() {
        Log.d(TAG, "handleRecordStop: ");
        // Only forwards to the recorder; UI and event updates follow from its onRecordStop or
        // onError callback.
        mScreenRecorderManage.stopRecording();
    }

    private void handleRecordResume() {
        Log.d(TAG, "handleRecordResume: ");
        mScreenRecorderManage.resumeRecording();
    }

    private void handleRecordPause() {
        Log.d(TAG, "handleRecordPause: ");
        mScreenRecorderManage.pauseRecording();
    }

    private void handleScreenShot(Intent intent) {
        Log.d(TAG, "handleScreenShot: ");
        // Same consent check as handleRecordStart, but the permission screen is opened in
        // screenshot mode.
        if (mRecordResultIntent == null || (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && recordMediaProjection == null)) {
            if (intent.getParcelableExtra("intent_data") == null) {
                navToPermission(true);
                return;
            }

            mRecordResultIntent = intent.getParcelableExtra("intent_data");
            mRecordResultCode = intent.getIntExtra("intent_code", -1);
        }
        startScreenshot();
    }

    /**
     * Registered only by startRecording and removed in onStopCallback. If the system or the user
     * ends the projection mid-recording, onStop stops the recorder, which then runs the normal
     * stop path.
     */
    private MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            handleRecordStop();
        }

        @Override
        public void onCapturedContentResize(int width, int height) {
            super.onCapturedContentResize(width, height);
        }

        @Override
        public void onCapturedContentVisibilityChanged(boolean isVisible) {
            super.onCapturedContentVisibilityChanged(isVisible);
        }
    };

    @Nullable
    private MediaProjection recordMediaProjection;

    /**
     * Binds FloatingService, creates the output directory, makes sure a projection exists, then
     * maps each stored setting to the integer codes the recorder takes before registering
     * callbacks and starting.
     */
    private void startRecording() {
        // FloatingService is bound only while no connection is recorded. BIND_AUTO_CREATE starts it,
        // since it alone turns the notification's Rcmd* events into commands; BIND_WAIVE_PRIORITY
        // keeps the binding from raising that service's priority.
        if (!isBinderConnection) {
            Intent floatIntent = new Intent(this, FloatingService.class);
            bindService(floatIntent, mFloatServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        }

        // The recording directory is created before the recorder starts writing into it.
        AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());

        // A projection already made by a screenshot is reused, and this callback is added to it.
        if (recordMediaProjection == null) {
            recordMediaProjection = getRecordMediaProjection();
            recordMediaProjection.registerCallback(mediaProjectionCallback, null);
        }

        // Three countdown values map to 3, 5 and 10 seconds; any other stored value, including the
        // empty default case, gives 0, which means no countdown.
        int countdown = 0;
        String second = SPManager.INSTANCE.countdown();
        if (second.equals("3秒")) {
            countdown = 3;
        } else if (second.equals("5秒")) {
            countdown = 5;
        } else if (second.equals("10秒")) {
            countdown = 10;
        }
        int videoType = 0;
        // Only "720p" gives 1; "1080p" and any unrecognised value give 0.
        String videoQua = SPManager.INSTANCE.recordResolution();
        if (videoQua.equals("720p")) {
            videoType = 1;
        } else if (videoQua.equals("1080p")) {
            videoType = 0;
        }

        // Starts at 1, so a value matching none of the three branches records with code 1, the
        // same as the second branch.
        int recordDirection = 1;
        String recordDirectionStr = SPManager.INSTANCE.recordOrientation();
        if (recordDirectionStr.equals("自动")) {
            recordDirection = 0;
        } else if (recordDirectionStr.equals("竖向")) {
            recordDirection = 1;
        } else if (recordDirectionStr.equals("横向")) {
            recordDirection = 2;
        }

        // Four listed rates map to 0 to 3 in descending order; anything else, such as "45fps",
        // falls to 4.
        int frameType = 0;
        String frameSetting = SPManager.INSTANCE.frameSetting();
        if (frameSetting.equals("60fps")) {
            frameType = 0;
        } else if (frameSetting.equals("50fps")) {
            frameType = 1;
        } else if (frameSetting.equals("40fps")) {
            frameType = 2;
        } else if (frameSetting.equals("30fps建议")) {
            frameType = 3;
        } else {
            frameType = 4;
        }
        // Mic on gives 0 and mic off gives 2; 1 is never passed from here.
        int openMicStatus = 0;
        if (SPManager.INSTANCE.openMic()) {
            openMicStatus = 0;
        } else {
            openMicStatus = 2;
        }

        mScreenRecorderManage.init(BaseApp.Companion.getContext(), false);

        // The "RecordingService" key is the same one onDestroy passes to
        // removeRecordStatusCallBack.
        mScreenRecorderManage.addRecordStatusCallBack("RecordingService", new RecordBack.RecordStatusCallbacks() {

            @Override
            public void onReady() {
                Log.d(TAG, "RecordManager onReady: ");
                // The event carries READY, then the notification switches to its countdown label.
                EventBus.getDefault().post(RecordReadyEvent.newInstance(ScreenRecorderManage.RecordingState.READY));
                onReadyCallback();
            }

            @Override
            public void onError(@NonNull Exception e) {
                Log.e(TAG, "RecordManager onError: " + e.getMessage());
                // Reported to listeners as STOPPED with an empty time, and the notification
                // returns to the idle layout just as it does on a normal stop.
                EventBus.getDefault().post(RecordErrorEvent.newInstance(ScreenRecorderManage.RecordingState.STOPPED));
                EventBus.getDefault().post(RecordTimeEvent.newInstance(""));
                Toast.makeText(getApplicationContext(), "录制发生错误: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                onStopCallback();
            }

            @Override
            public void onRecordStart() {
                Log.d(TAG, "RecordManager onRecordStart: ");
                EventBus.getDefault().post(RecordStartEvent.newInstance(RecordingState.RECORDING));
                onStartCallback();
            }

            @Override
            public void onRecordStop(@NonNull String videoPath, @NonNull Uri videoUri) {
                Log.d(TAG, "RecordManager onRecordStop: ");
                // Listeners get STOPPED, a blank time and a video-list refresh; the file is
                // indexed so it shows up in the media store, and then the preview screen opens.
                EventBus.getDefault().post(RecordStopEvent.newInstance(RecordingState.STOPPED));
                EventBus.getDefault().post(RecordTimeEvent.newInstance(""));
                EventBus.getDefault().post(GetVideoListEvent.newInstance());
                AVFileUtil.INSTANCE.indexFile(BaseApp.Companion.getContext(), videoPath);
                navToPreview(false, videoPath);
                onStopCallback();
            }

            @Override
            public void onSectionRecordStop(@NonNull String videoPath, @NonNull Uri videoUri) {

            }

            @Override
            public void onRecordPause() {
                Log.d(TAG, "RecordManager onRecordPause: ");
                EventBus.getDefault().post(RecordPauseEvent.newInstance(RecordingState.PAUSED));
                onPauseCallback();
            }

            @Override
            public void onRecordResume() {
                Log.d(TAG, "RecordManager onRecordResume: ");
                EventBus.getDefault().post(RecordResumeEvent.newInstance(RecordingState.RECORDING));
                onResumeCallback();
            }

            @Override
            public void onRecordTime(@NonNull String time) {
                // Each tick is posted as an event and also rebuilds and re-posts the notification.
                EventBus.getDefault().post(RecordTimeEvent.newInstance(time));
                onTimeCallback(time);
            }
        });
        // The 0L argument and recordMediaProjection are passed straight through; the projection
        // must be non-null by this point, which the block above ensures.
        mScreenRecorderManage.startRecording(this, countdown, videoType, recordDirection, frameType, openMicStatus, 0l, recordMediaProjection);
    }

    /**
     * Makes sure a projection exists, installs the shot listener, hides the floating ball, and
     * captures after a delay. The projection is torn down afterwards only when no recording is
     * using it.
     */
    private void startScreenshot() {
        // A projection created here gets a callback that does nothing: API 34 refuses a capture
        // without one, and a shot needs no cleanup when the projection stops.
        if (recordMediaProjection == null) {
            recordMediaProjection = getRecordMediaProjection();
            recordMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        }

        ScreenshotManage.Companion.getInstance().init(BaseApp.Companion.getContext(), new ScreenshotManage.OnShotListener() {
            @Override
            public void onScreenshotError() {
                // The projection is released only while the recorder is STOPPED; during a
                // recording it stays alive for the recorder.
                if (getRecordingState() == RecordingState.STOPPED && recordMediaProjection != null) {
                    recordMediaProjection.stop();
                    recordMediaProjection = null;
                }
                // The ball hidden before the capture is shown again on failure as well.
                ServiceManageUtil.INSTANCE.floatBallShow(getApplicationContext());
                Toast.makeText(getApplicationContext(), "截图失败,请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onScreenshotFinish() {
                // The image list is refreshed as soon as the capture completes; the ball is
                // restored later, in onSaveFinish.
                EventBus.getDefault().post(GetImgListEvent.newInstance());
                if (getRecordingState() == RecordingState.STOPPED && recordMediaProjection != null) {
                    recordMediaProjection.stop();
                    recordMediaProjection = null;
                }
            }

            @Override
            public void onSaveFinish(boolean result, @NonNull String savePath, @NonNull Uri saveUri) {
                // Runs whatever the result flag says: the saved path is indexed and the floating
                // ball returns.
                AVFileUtil.INSTANCE.indexFile(BaseApp.Companion.getContext(), savePath);
                ServiceManageUtil.INSTANCE.floatBallShow(getApplicationContext());
            }
        });

        // Hide the floating ball so it does not appear in the screenshot
        ServiceManageUtil.INSTANCE.floatBallHide(getApplicationContext());
        // The image directory is created before the delayed capture writes into it.
        AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
        // The capture runs 800 ms later on the main looper, after floatBallHide has been
        // requested.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // recordMediaProjection is read when the runnable runs, not when it is posted.
                ScreenshotManage.Companion.getInstance().startScreenShot(recordMediaProjection);
            }
        }, 800);
    }

    /**
     * On API 34 the service must already run with the mediaProjection foreground type before
     * getMediaProjection is called, so the type switch comes first. The result is also written to
     * recordMediaProjection, and callers assign it again.
     */
    private MediaProjection getRecordMediaProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Uses whatever consent code and data handleRecordStart or handleScreenShot last stored.
        recordMediaProjection = mpm.getMediaProjection(mRecordResultCode, mRecordResultIntent);
        return recordMediaProjection;
    }

    /**
     * Static so other components can query the shared recorder without a service instance.
     */
    public static ScreenRecorderManage.RecordingState getRecordingState() {
        return ScreenRecorderManage.Companion.getInstance().recordStatus();
    }

    private PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(action);
        // Each record and screenshot action gets its own request code; CMD_EMPTY and unknown
        // actions fall through to 0. FLAG_UPDATE_CURRENT refreshes an existing PendingIntent, and
        // API 31+ requires a mutability flag such as FLAG_IMMUTABLE.
        int requestCode = 0;
        switch (action) {
            case CMD_RECORD_START:
                requestCode = 1;
                break;
            case CMD_RECORD_STOP:
                requestCode = 2;
                break;
            case CMD_RECORD_PAUSE:
                requestCode = 3;
                break;
            case CMD_RECORD_RESUME:
                requestCode = 4;
                break;
            case CMD_SCREENSHOT:
                requestCode = 5;
                break;
            default:
        }
        // The intent names only an action, no component, so delivery depends on receivers
        // registered for that action.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Called on every timer tick, so the notification is rebuilt and re-posted once per update.
     */
    private void onTimeCallback(String time) {
        mRemoteViews.setTextViewText(R.id.tv_rvr_time, time);
        mNotification = createNotification();
        manager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * The pause-area label shows the countdown text while the recorder waits; the floating camera
     * is initialised here but only shown in onStartCallback.
     */
    private void onReadyCallback() {
        mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "倒计时中");
        mNotification = createNotification();
        manager.notify(NOTIFICATION_ID, mNotification);

        StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());

        boolean floatCamera = SPManager.INSTANCE.frontCamera();
        if (floatCamera) {
            FloatCamera.INSTANCE.init(this);
        }
    }

    /**
     * Enables stop, turns the pause area into a pause button, and shows the timer and icon in
     * black, then re-posts.
     */
    private void onStartCallback() {
        mRemoteViews.setImageViewResource(R.id.iv_rvr_stop, R.mipmap.ic_stop);
        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_stop, getPendingIntent(this, CMD_RECORD_STOP));

        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, CMD_RECORD_PAUSE));

        mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_pause);
        mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "暂停");

        mRemoteViews.setTextColor(R.id.tv_rvr_time, ContextCompat.getColor(getApplicationContext(), R.color.black));
        mRemoteViews.setViewVisibility(R.id.tv_rvr_time, View.VISIBLE);
        mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.VISIBLE);

        mNotification = createNotification();
        manager.notify(NOTIFICATION_ID, mNotification);

        // The status bar is collapsed so the opened notification shade is not part of the
        // recording.
        StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());

        boolean floatCamera = SPManager.INSTANCE.frontCamera();
        if (floatCamera) {
            Log.d(TAG, "onStartCallback: floatCamera " + floatCamera);
            FloatCamera.INSTANCE.show();
        }
    }

    /**
     * The pause area now sends CMD_RECORD_RESUME with the play icon; onResumeCallback reverses
     * exactly these three changes.
     */
    private void onPauseCallback() {
        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, CMD_RECORD_RESUME));
        mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_play_noti);
        mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "继续");
        mNotification = createNotification();
        manager.notify(NOTIFICATION_ID, mNotification);
    }

    private void onResumeCallback() {
        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, CMD_RECORD_PAUSE));
        mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_pause);
        mRemoteViews.setTextViewText(R.id.tv_rvr_pause, "暂停");
        mNotification = createNotification();
        manager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Restores the layout built by createRemoteViews, also resetting the pause icon and start
     * label, then hides the floating camera whether or not it was shown.
     */
    private void onStopCallback() {
        mRemoteViews.setTextViewText(R.id.tv_rvr_time, "00:00");
        mRemoteViews.setTextColor(R.id.tv_rvr_time, ContextCompat.getColor(getApplicationContext(), R.color.remote_view_record_tv_color_disabled));
        mRemoteViews.setViewVisibility(R.id.iv_rvr_icon, View.GONE);
        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_pause, getPendingIntent(this, CMD_RECORD_START));
        mRemoteViews.setImageViewResource(R.id.iv_rvr_pause, R.mipmap.ic_play_noti);
        mRemoteViews.setTextViewText(R.id.tv_rvr_pause, getResources().getString(R.string.remote_view_record_start));

        mRemoteViews.setImageViewResource(R.id.iv_rvr_stop, R.mipmap.ic_stop_disabled);
        mRemoteViews.setOnClickPendingIntent(R.id.rl_rvr_stop, getPendingIntent(this, CMD_EMPTY));
        mNotification = createNotification();
        manager.notify(NOTIFICATION_ID, mNotification);

        StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());
        FloatCamera.INSTANCE.hide();

        // The callback is unregistered before stop(), so the stop below does not reach
        // mediaProjectionCallback and call stopRecording again. With the projection nulled, the
        // next start on API 31+ asks for consent again.
        if (recordMediaProjection != null) {
            recordMediaProjection.unregisterCallback(mediaProjectionCallback);
            recordMediaProjection.stop();
            recordMediaProjection = null;
        }

    }
}
