/*
 * Opens PermissionDetailsAct under Robolectric and reads each permission row back as the joined
 * text of its TextViews. This lets a row's label, hint and state text be checked with contains and
 * endsWith. Tests change the permissions granted on the shadow application or ShadowSettings'
 * overlay flag, click a row, and deliver the result callback by hand. They then check that the row
 * switches between its missing and granted text.
 */
package com.pd.ScreenRecording.biz.permission_details;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionDetailsActTest {
    /**
     * This is the application Robolectric built for the test, and the permissions granted on its
     * shadow are what the activity's permission checks see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowsShowEachPermissionsState() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionDetailsAct act = Robolectric.buildActivity(PermissionDetailsAct.class).setup().get();
        assertTrue(texts(act.findViewById(R.id.piv_apd_camera)).contains("摄像头权限|拒绝此权限，将无法开启前置主播模式|已开启"));
        // Audio was never granted, so its row ends with the text the camera row lacks. The
        // trailing bar is the separator texts adds after every TextView, so endsWith checks the
        // whole last TextView.
        assertTrue(texts(act.findViewById(R.id.piv_apd_audio)).endsWith("去开启|"));
        // API 35 grants no storage permission: an app needs none for its own media files
        assertTrue(texts(act.findViewById(R.id.piv_apd_storage)).endsWith("已开启|"));
        assertTrue(texts(act.findViewById(R.id.piv_apd_overlay)).endsWith("去开启|"));
    }

    @Test
    public void tappingAMissingPermissionRequestsItAndUpdatesTheRow() {
        PermissionDetailsAct act = Robolectric.buildActivity(PermissionDetailsAct.class).setup().get();
        act.findViewById(R.id.piv_apd_audio).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(texts(act.findViewById(R.id.piv_apd_audio)).endsWith("已开启|"));

        act.findViewById(R.id.piv_apd_camera).performClick();
        request = shadowOf(act).getLastRequestedPermission();
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(texts(act.findViewById(R.id.piv_apd_camera)).endsWith("去开启|"));
    }

    @Test
    public void overlayRowOpensTheSystemSettingsAndStartsTheBallOnReturn() {
        PermissionDetailsAct act = Robolectric.buildActivity(PermissionDetailsAct.class).setup().get();
        act.findViewById(R.id.piv_apd_overlay).performClick();
        Intent settings = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(act).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(texts(act.findViewById(R.id.piv_apd_overlay)).endsWith("已开启|"));
        assertTrue(SPManager.INSTANCE.showFloatButton());
        assertEquals("float_ball_show", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a bar. A
     * TextView ends the walk on its branch, and any other leaf adds nothing. SettingActTest also
     * uses this, so changing the separator affects both.
     */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
