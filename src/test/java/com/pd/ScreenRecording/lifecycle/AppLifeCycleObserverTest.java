/*
 * Exercises the app-wide observer on the process lifecycle, which decides whether coming back from
 * the background opens the splash screen in its ad-fetch mode. Each case fakes the conditions the
 * observer reads: a running RecordingService through the ActivityManager shadow, the ad switch and
 * fetch interval in shared preferences, and the recorder's state through a proxy RecordBack set by
 * reflection. A return is played by moving the process lifecycle to stopped and back to started.
 * The result is the next activity the application started, or null.
 */
package com.pd.ScreenRecording.lifecycle;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.dtbus.ggs.KGSManager;
import com.pd.ScreenRecording.biz.splash.SplashAct;
import com.pd.ScreenRecording.services.recording_service.RecordingService;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLifeCycleObserverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The process lifecycle that BaseApp registers the observer on. */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

    @Before
    public void recordingServiceRunsAndAdsAreOn() {
        com.blankj.utilcode.util.Utils.init(app); // utilcode keeps the application of an earlier test
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RecordingService.class);
        // RecordingService now shows among the running services. The preferences then store the ad
        // switch on and a fetch interval of 0, so by default any return qualifies.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        app.getSharedPreferences("kgs_switch", Context.MODE_PRIVATE).edit().putBoolean(KGSManager.Companion.getGDT(), true).commit();
        app.getSharedPreferences(SPManager.Constants.SP_MORE_SETTING, Context.MODE_PRIVATE).edit()
                .putLong(SPManager.Constants.KEY_FETCH_AD_TIME, 0).commit();
    }

    @After
    public void notRecording() {
        // Clears the shared recorder callback and leaves the shared process lifecycle stopped, so
        // the next test's ON_STOP/ON_START pair starts from the same state.
        setRecordState(null);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    private Intent returnFromBackground() throws InterruptedException {
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Lets a few milliseconds pass between stop and start, so the time away is above the
        // interval of 0 stored in setUp.
        Thread.sleep(5);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aReturnAfterTheTimeShowsTheFetchSplash() throws Exception {
        Intent next = returnFromBackground();
        assertEquals(SplashAct.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("key_fetch", false));
    }

    @Test
    public void noFetchSplashWithAdsOffWithinTheTimeOrWhileRecording() throws Exception {
        // Each step changes one condition of the passing setup and expects no started activity,
        // then restores that condition before the next step.
        app.getSharedPreferences("kgs_switch", Context.MODE_PRIVATE).edit().clear().commit();
        assertNull(returnFromBackground());

        app.getSharedPreferences("kgs_switch", Context.MODE_PRIVATE).edit().putBoolean(KGSManager.Companion.getGDT(), true).commit();
        app.getSharedPreferences(SPManager.Constants.SP_MORE_SETTING, Context.MODE_PRIVATE).edit().clear().commit(); // 30 s
        assertNull(returnFromBackground());

        app.getSharedPreferences(SPManager.Constants.SP_MORE_SETTING, Context.MODE_PRIVATE).edit()
                .putLong(SPManager.Constants.KEY_FETCH_AD_TIME, 0).commit();
        setRecordState(ScreenRecorderManage.RecordingState.RECORDING);
        assertNull(returnFromBackground());
    }

    private static void setRecordState(ScreenRecorderManage.RecordingState state) {
        // Null removes the RecordBack. Otherwise a dynamic proxy answers getRecordStatus with the
        // given state and every other call with null.
        ReflectionHelpers.setField(ScreenRecorderManage.Companion.getInstance(), "mRecordBack", state == null ? null
                : Proxy.newProxyInstance(RecordBack.class.getClassLoader(), new Class<?>[]{RecordBack.class},
                (proxy, method, args) -> method.getName().equals("getRecordStatus") ? state : null));
    }
}
