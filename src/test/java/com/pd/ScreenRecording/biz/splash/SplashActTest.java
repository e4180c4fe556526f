/*
 * Starts SplashAct from its actionStart intent or a hand-built launcher intent and checks where it
 * goes next: MainAct, the agreement flow in SplashActivity, or nowhere. Most tests save the
 * agreement flag in SPManager first, since its value decides between those targets. Every path
 * ends with the splash finishing.
 */
package com.pd.ScreenRecording.biz.splash;

import android.app.Application;
import android.content.Intent;

import com.pd.ScreenRecording.SplashActivity;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * actionStart only records its intent on the shadow application, and the activity is then
     * built from that same intent, so the fetch flag arrives exactly as actionStart packed it.
     */
    private SplashAct start(boolean fetch) {
        SplashAct.actionStart(app, fetch);
        return Robolectric.buildActivity(SplashAct.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void normalStartGoesOnToMain() {
        SPManager.INSTANCE.setAgreement(true);
        SplashAct splash = start(false);
        assertEquals(MainAct.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void fetchStartFinishesBackToTheScreenBelow() {
        SPManager.INSTANCE.setAgreement(true);
        SplashAct splash = start(true);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLauncherCopyOverARunningTaskOnlyCloses() {
        SPManager.INSTANCE.setAgreement(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashAct.class);
        ActivityController<SplashAct> controller = Robolectric.buildActivity(SplashAct.class, launcher);
        shadowOf(controller.get()).setIsTaskRoot(false);
        SplashAct splash = controller.setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutTheAgreementItGoesToTheAgreementFlow() {
        SplashAct splash = start(false);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
