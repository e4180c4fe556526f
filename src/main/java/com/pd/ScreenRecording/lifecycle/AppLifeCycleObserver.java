/*
 * Watches lifecycle callbacks to reshow the splash ad when the app returns after a long enough
 * absence. onStop stamps the time of leaving, and onStart compares the elapsed time with a
 * configured number of seconds. SplashAct is started in fetch mode only when the ad status from
 * KGSManager is on, RecordingService is running but not recording, and no SplashAct is already in
 * the stack. The remaining callbacks only log.
 */
package com.pd.ScreenRecording.lifecycle;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ServiceUtils;
import com.blankj.utilcode.util.Utils;
import com.dtbus.ggs.KGSManager;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.splash.SplashAct;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

public class AppLifeCycleObserver implements DefaultLifecycleObserver {
    private static final String TAG = "AppLifeCycleObserver";
    // 上一次进入后台的时间戳，用于计算进入后台的时长
    private long mLastBackgroundTS;

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onCreate: ");
        // Seeding the stamp at creation keeps the first onStart's elapsed time near zero, so a
        // cold start does not trigger a second splash.
        mLastBackgroundTS = System.currentTimeMillis();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        boolean adOpen = KGSManager.Companion.getKGStatus(KGSManager.Companion.getGDT(), Utils.getApp());
        Log.d(TAG, "onStart: " + owner.getClass().getSimpleName() + " adOpen: " + adOpen);
        if (!adOpen) {
            return;
        }
        long nowTS = System.currentTimeMillis();
        long backgroundTimeMillis = (nowTS - mLastBackgroundTS);
        long fetchADTime = SPManager.INSTANCE.getFetchADTime();
        Log.d(TAG, "onStart: 后台停留时长: " + backgroundTimeMillis + " configTime: " + fetchADTime);
        // The setting is in seconds and the comparison is strict. With 30, a 45000 ms absence
        // passes, while an absence of exactly 30000 ms does not.
        if (backgroundTimeMillis > fetchADTime * 1000L) {
            if (ServiceUtils.isServiceRunning(RecordingService.class) && RecordingService.getRecordingState() != ScreenRecorderManage.RecordingState.RECORDING) {
                if (!ActivityUtils.isActivityExistsInStack(SplashAct.class)) {
                    // The application context is used, so actionStart adds NEW_TASK. Passing true
                    // makes the splash finish after the ad instead of opening MainAct.
                    SplashAct.actionStart(BaseApp.Companion.getContext(), true);
                }
            }
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onResume: ");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onPause: ");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStop: " + owner.getClass().getSimpleName());
        // Each stop overwrites the stamp, so only the latest absence is measured.
        mLastBackgroundTS = System.currentTimeMillis();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onDestroy: ");
    }


    public interface ForegroundListener {
    }
}
