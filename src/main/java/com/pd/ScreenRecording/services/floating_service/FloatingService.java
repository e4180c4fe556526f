/*
 * Runs the floating record ball, a FloatBallManager window whose menu offers either start,
 * screenshot and home (ready) or pause/resume, stop and home (recording). Menu taps and Rcmd
 * command events both go through the onClick methods, which close the menu, ask ServiceManageUtil
 * to act on the recorder and count an analytics click. Recorder state comes back as Record events
 * on EventBus. Their handlers call the IRecordEvent methods to swap the ball icon, the first menu
 * item's icon and the active menu. Index 0 of each menu list is the item whose icon changes, and
 * the home item is shared by both lists.
 */
package com.pd.ScreenRecording.services.floating_service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.SplashActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.constants.UMConstants;
import com.pd.ScreenRecording.event.record.RecordErrorEvent;
import com.pd.ScreenRecording.event.record.RecordPauseEvent;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordResumeEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdPauseEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdResumeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdScreenshotEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.DisplayUtils;
import com.pd.ScreenRecording.util.ServiceManageUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.floaButton.CountDownAnimation;
import com.pd.ScreenRecording.widgets.floaButton.FloatBallManager;
import com.pd.ScreenRecording.widgets.floaButton.floatball.FloatBallCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.FloatMenuCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.MenuItem;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatingService extends Service implements IRecordEvent {
    private static final String TAG = "FloatingService";

    public static final String FLOAT_BALL_HIDE = "float_ball_hide";
    public static final String FLOAT_BALL_SHOW = "float_ball_show";

    /**
     * Menu shown while not recording: start, screenshot, home. Index 0 is the start item, whose
     * icon stop() resets.
     */
    private List<MenuItem> mReadyMenuItems = new ArrayList<>();
    /**
     * Menu shown while recording: pause/resume, stop, home. Index 0 is the toggle whose icon
     * follows pause and resume.
     */
    private List<MenuItem> mStartMenuItems = new ArrayList<>();

    private FloatBallManager mFloatBallManager;
    private FloatingServiceBinder mBinder;
    private MenuItem mHomeItem, mCaptureItem;
    private boolean isPause;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBinder = new FloatingServiceBinder();
        // The ball is built before registering with EventBus because most handlers use
        // mFloatBallManager or the menu lists.
        if (mFloatBallManager == null) {
            initButton();
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        // The ball and its menu are windows of their own and would outlive the service.
        hide();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default result from super lets the system restart the service with a null intent,
        // which handleIntent ignores.
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        if (intent == null)
            return;

        // Only the two ball actions are recognised. Any other action, or none, leaves the ball as
        // it is.
        if (intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case FLOAT_BALL_HIDE:
                    hide();
                    break;

                case FLOAT_BALL_SHOW:
                    show();
                    break;
            }
        }
    }

    private void hide() {
        if (mFloatBallManager != null) {
            mFloatBallManager.hide();
        }
    }

    private void show() {
        // The ball is created on demand, so a show request still works if it has not been built.
        if (mFloatBallManager == null) {
            initButton();
        }
        mFloatBallManager.show();
    }

    private void stop() {
        // Both index-0 icons are reset, so the recording menu starts again with pause and the
        // ready menu with start. Then the ball returns to its idle icon, its timer text is cleared
        // and the ready menu is rebuilt.
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
        mReadyMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_start_52dp);
        if (mFloatBallManager != null) {
            mFloatBallManager.setFloatBallIcon(getDrawable(R.mipmap.ic_record_button_new));
            mFloatBallManager.setFloatBallText("");
            mFloatBallManager.setMenu(mReadyMenuItems).buildMenu();
        }
    }

    /**
     * 初始化悬浮按钮
     */
    private void initButton() {
        // The ball is 40 dp, anchored right-top with a vertical offset of two-thirds of the screen
        // height plus 100. On a 2400 px tall screen that is 1600 + 100 = 1700.
        int ballSize = DisplayUtils.INSTANCE.dp2px(getApplicationContext(), 40);
        int height = DisplayUtils.INSTANCE.getScreenHeight(getApplicationContext()) * 2 / 3;
        FloatBallCfg ballCfg = new FloatBallCfg(ballSize, getDrawable(R.mipmap.ic_record_button_new),
                FloatBallCfg.Gravity.RIGHT_TOP, height + 100);
        ballCfg.setHideHalfLater(false);

        int menuSize = DisplayUtils.INSTANCE.dp2px(getApplicationContext(), 180);
        int menuItemSize = DisplayUtils.INSTANCE.dp2px(getApplicationContext(), 33);
        FloatMenuCfg menuCfg = new FloatMenuCfg(menuSize, menuItemSize);

        mFloatBallManager = new FloatBallManager(BaseApp.Companion.getContext(), ballCfg, menuCfg);
        // A tap on the ball only opens the menu; every action comes from the menu items.
        mFloatBallManager.setOnFloatBallClickListener(() -> mFloatBallManager.showMenu());

        // Home and capture items are created first because initReadyMenuItems and
        // initStartMenuItems add these same instances to their lists.
        mHomeItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View view) {
                if (mFloatBallManager != null) {
                    mFloatBallManager.closeMenu();
                    navToSplash();
                }
            }
        };

        mCaptureItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View view) {
                if (mFloatBallManager != null) {
                    onClickScreenshot();
                }
            }
        };

        mHomeItem.setImageIcon(R.drawable.ic_float_record_button_home_52dp);
        mCaptureItem.setImageIcon(R.drawable.ic_float_screenshots_button_52dp);

        initReadyMenuItems();
        initStartMenuItems();

        if (mFloatBallManager != null) {
            // The ready menu stays active until onRecordStart switches it.
            mFloatBallManager.setMenu(mReadyMenuItems).buildMenu();
        }

        // Initial visibility follows the stored float-button setting.
        boolean isShow = SPManager.INSTANCE.showFloatButton();
        Log.d(TAG, "initButton: isShow: " + isShow);
        if (isShow) {
            mFloatBallManager.show();
        } else {
            mFloatBallManager.hide();
        }

        new Handler(getMainLooper()).postDelayed(() -> {
        }, 1000);
    }

    private void initReadyMenuItems() {
        MenuItem startItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View view) {
                onClickStart();
            }
        };

        startItem.setImageIcon(R.drawable.ic_float_record_button_start_52dp);

        mReadyMenuItems.add(startItem);
        mReadyMenuItems.add(mCaptureItem);
        mReadyMenuItems.add(mHomeItem);
    }

    private void initStartMenuItems() {
        MenuItem pauseResumeItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View view) {
                onClickPauseOrResume();
            }
        };

        MenuItem stopItem = new MenuItem(BaseApp.Companion.getContext()) {
            @Override
            public void action(View view) {
                onClickStop();
            }
        };

        pauseResumeItem.setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
        stopItem.setImageIcon(R.drawable.ic_float_record_button_stop_52dp);

        // The toggle must stay at index 0, because stop(), onRecordStart, onRecordPause and
        // onRecordResume change its icon by position.
        mStartMenuItems.add(pauseResumeItem);
        mStartMenuItems.add(stopItem);
        mStartMenuItems.add(mHomeItem);
    }

    private void navToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK, since there is
        // no calling task to join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * These subscribers use EventBus's default thread mode, so each runs on the thread that posts
     * the event. They only forward to the IRecordEvent callbacks below.
     */
    @Subscribe
    public void onRecordReady(RecordReadyEvent event) {
        Log.d(TAG, "onRecordReady: " + event);
        onRecordReady();
    }

    @Subscribe
    public void onRecordStartEvent(RecordStartEvent event) {
        Log.d(TAG, "onRecordStartEvent: " + event);
        onRecordStart();
    }

    @Subscribe
    public void onRecordPauseEvent(RecordPauseEvent event) {
        Log.d(TAG, "onRecordPauseEvent: " + event);
        onRecordPause();
    }

    @Subscribe
    public void onRecordResumeEvent(RecordResumeEvent event) {
        Log.d(TAG, "onRecordResumeEvent: " + event);
        onRecordResume();
    }

    @Subscribe
    public void onRecordStopEvent(RecordStopEvent event) {
        Log.d(TAG, "onRecordStopEvent: " + event);
        onRecordStop();
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread in posting order, so the ball's time text is
     * set from the UI thread whatever thread posts it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRecordTimeEvent(RecordTimeEvent event) {
        mFloatBallManager.setFloatBallText(event.getText());
    }

    @Subscribe
    public void onRecordErrorEvent(RecordErrorEvent event) {
        Log.d(TAG, "onRecordErrorEvent: " + event);
        onRecordError();
    }

    @Subscribe
    public void onRcmdStartEvent(RcmdStartEvent event) {
        Log.d(TAG, "onRcmdStartEvent: " + event);
        onClickStart();
    }

    @Subscribe
    public void onRcmdStopEvent(RcmdStopEvent event) {
        Log.d(TAG, "onRcmdStopEvent: " + event);
        onClickStop();
    }

    /**
     * Pause and resume commands both call the toggle. The direction comes from the recorder's
     * current state, not from which event arrived.
     */
    @Subscribe
    public void onRcmdPauseEvent(RcmdPauseEvent event) {
        Log.d(TAG, "onRcmdPauseEvent: " + event);
        onClickPauseOrResume();
    }

    @Subscribe
    public void onRcmdResumeEvent(RcmdResumeEvent event) {
        Log.d(TAG, "onRcmdResumeEvent: " + event);
        onClickPauseOrResume();
    }

    @Subscribe
    public void onRcmdScreenshot(RcmdScreenshotEvent event) {
        Log.d(TAG, "onRcmdScreenshot: " + event);
        onClickScreenshot();
    }

    @Override
    public void onRecordReady() {
        // isShow is read now and captured for the end-of-countdown callback.
        boolean isShow = SPManager.INSTANCE.showFloatButton();
        String countdownText = SPManager.INSTANCE.countdown();
        // A setting of "关闭" skips the countdown entirely. "3秒", "5秒" and "10秒" map to 3, 5 and 10,
        // and any other text leaves 0.
        if (countdownText.equals("关闭")) {

        } else {
            int countdown = 0;
            if (countdownText.equals("3秒")) {
                countdown = 3;
            } else if (countdownText.equals("5秒")) {
                countdown = 5;
            } else if (countdownText.equals("10秒")) {
                countdown = 10;
            }

            // With a positive count the ball is hidden. For example, "5秒" hides it and passes 5 to
            // startCountDown. With 0 the call still happens and the ball is left as it was. At the
            // end the ball is shown only if the setting allows it.
            if (countdown > 0) {
                hide();
            }

            mFloatBallManager.startCountDown(countdown, new CountDownAnimation.CountDownListener() {
                @Override
                public void onCountDownEnd(CountDownAnimation animation) {
                    if (isShow) {
                        show();
                    }
                }
            });
        }
    }

    @Override
    public void onRecordStart() {
        if (mFloatBallManager != null) {
            // Switches the ball to its recording icon and the menu to the recording set. The
            // toggle is reset to pause, so a fresh recording offers pause first.
            mFloatBallManager.setFloatBallIcon(getDrawable(R.drawable.ic_float_record_bg_52dp));
            mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);
            mFloatBallManager.setMenu(mStartMenuItems).buildMenu();
        }
    }

    @Override
    public void onRecordPause() {
        // Only the toggle's icon changes; the recording menu stays active.
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_resume_52dp);
    }

    @Override
    public void onRecordResume() {
        mStartMenuItems.get(0).setImageIcon(R.drawable.ic_float_record_button_pause_52dp);

    }

    @Override
    public void onRecordStop() {
        stop();
    }

    @Override
    public void onRecordError() {
        // An error is handled like a stop, returning the ball and menu to the ready state.
        onRecordStop();
    }


    private void onClickScreenshot() {
        // The menu is closed before the capture request, and then a JiePing click is counted.
        mFloatBallManager.closeMenu();
        ServiceManageUtil.INSTANCE.capture(this);
        Map<String, String> map = new HashMap<>();
        map.put("JiePing", UMConstants.CLICK);
        UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
    }

    private void onClickStart() {
        if (mFloatBallManager != null) {
            Log.d(TAG, "action: clicked start item");
            mFloatBallManager.closeMenu();
            // The menu is not switched here. The move to the recording menu happens only in
            // onRecordStart, on a RecordStartEvent.
            ServiceManageUtil.INSTANCE.startRecording(this);

            Map<String, String> map = new HashMap<>();
            map.put("KaiShiLuPing", UMConstants.CLICK);
            UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
        }
    }

    private void onClickStop() {
        if (mFloatBallManager != null) {
            // When the recorder already reports STOPPED nothing happens: the menu stays open and
            // no click is counted.
            if (ScreenRecorderManage.Companion.getInstance().recordStatus() == ScreenRecorderManage.RecordingState.STOPPED) {

            } else {
                mFloatBallManager.closeMenu();
                ServiceManageUtil.INSTANCE.stopRecording(this);

                Map<String, String> map = new HashMap<>();
                map.put("TingZhiLuPing", UMConstants.CLICK);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
            }
        }
    }

    private void onClickPauseOrResume() {
        if (mFloatBallManager != null) {
            mFloatBallManager.closeMenu();

            // PAUSED resumes; every other state takes the pause branch.
            if (ScreenRecorderManage.Companion.getInstance().recordStatus() == ScreenRecorderManage.RecordingState.PAUSED) {
                ServiceManageUtil.INSTANCE.resumeRecording(this);

                Map<String, String> map = new HashMap<>();
                map.put("HuiFuLuPing", UMConstants.CLICK);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
            } else {
                ServiceManageUtil.INSTANCE.pauseRecording(this);

                Map<String, String> map = new HashMap<>();
                map.put("ZanTingLuPing", UMConstants.CLICK);
                UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
            }
        }
    }

    @Subscribe
    public void onEventShowFloatBall(ShowFloatBallEvent event) {
        // Unlike show(), this calls the manager directly, so it relies on the ball built in
        // onCreate.
        if (event.isShow()) {
            mFloatBallManager.show();
        } else {
            mFloatBallManager.hide();
        }
    }

    /**
     * Gives clients bound in the same process direct access to the service instance.
     */
    public class FloatingServiceBinder extends Binder {
        public FloatingService getService() {
            return FloatingService.this;
        }
    }
}
