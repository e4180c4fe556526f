/*
 * Covers the splash screen's two paths, chosen by SPManager's stored agreement flag. On a first
 * launch a dialog is shown, and its positive button stores the flag and opens MainAct. Once the
 * flag is set, no dialog appears and MainAct opens directly. Each test idles the main looper so
 * that delayed work runs before the checks.
 */
package com.pd.ScreenRecording;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstLaunchAsksForTheAgreementThenOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 400 ms of looper time is enough for the dialog to be showing here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the dialog alone leaves the flag unset.
        assertFalse(SPManager.INSTANCE.agreement());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // MainAct's start is checked only after three seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(SPManager.INSTANCE.agreement());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        // MainAct learns that it came from the splash through the isSplash extra.
        assertTrue(next.getBooleanExtra("isSplash", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchSkipsTheDialog() {
        // The flag is set before the activity is built, so it is already stored when the splash
        // starts up.
        SPManager.INSTANCE.setAgreement(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainAct.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
