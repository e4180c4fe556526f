/*
 * Drives CapturePermissionAct on its recording path through three outcomes. With permissions
 * already granted, it asks for screen capture straight away and passes the consent on to
 * RecordingService. Without them, a notice popup comes first, and its second button leads to the
 * permission request. Dismissing the notice finishes the activity. The capture request always uses
 * request code 44.
 */
package com.pd.ScreenRecording.biz.capture_permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pd.ScreenRecording.services.recording_service.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CapturePermissionActTest {
    /**
     * The three permissions the activity is expected to request; granting them up front skips the
     * notice.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void consentGoesToTheRecordingService() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity activity = start().get();

        // With permissions granted, the capture request is started during setup without any click.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(44, capture.requestCode);
        Intent consent = new Intent("consent");
        // assertSame checks that the service receives this very intent object as intent_data, with
        // the result code as intent_code.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, consent);

        // Recording is started by a command to RecordingService, after which this activity
        // finishes.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.SCREEN_RECORDING_START, command.getAction());
        assertSame(consent, command.getParcelableExtra("intent_data"));
        assertEquals(Activity.RESULT_OK, command.getIntExtra("intent_code", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAreAskedAfterTheNotice() {
        ActivityController<CapturePermissionAct> controller = start();
        ((Button) ((LinearLayout) notice().getContentView()).getChildAt(1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Permissions are granted on the application before the callback, so the activity finds
        // them granted if it checks again.
        shadowOf(app).grantPermissions(PERMISSIONS);
        int granted = PackageManager.PERMISSION_GRANTED;
        // The result is delivered by hand, with all three entries granted in the requested order.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted, granted});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(44, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void dismissingTheNoticeEnds() {
        Activity activity = start().get();
        notice().dismiss();
        assertTrue(activity.isFinishing());
    }

    /**
     * Half a second of main-looper time lets the notice popup appear before the latest popup is
     * fetched.
     */
    private PopupWindow notice() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return shadowOf(app).getLatestPopupWindow();
    }

    private ActivityController<CapturePermissionAct> start() {
        // key_is_screenshot set to false selects the recording path.
        return Robolectric.buildActivity(CapturePermissionAct.class,
                new Intent(app, CapturePermissionAct.class).putExtra("key_is_screenshot", false)).setup();
    }
}
