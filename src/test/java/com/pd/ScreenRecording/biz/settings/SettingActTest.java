/*
 * Exercises SettingAct's rows. Each test clicks a row and checks the value saved in SPManager, the
 * row's text, an AlertDialog or DialogFragment, or the next activity started. Permission state
 * comes from the shadow application and ShadowSettings, and the activity is paused and resumed so
 * it reads that state again. texts from PermissionDetailsActTest flattens a row into its TextView
 * texts for contains checks.
 */
package com.pd.ScreenRecording.biz.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dotools.dtcommon.privacy.AgreementActivity;
import com.dotools.dtcommon.privacy.ICPActivity;
import com.dotools.dtcommon.privacy.PrivacyPolicyActivity;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.sp.SPManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.pd.ScreenRecording.biz.permission_details.PermissionDetailsActTest.texts;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActTest {
    /**
     * JUnit creates a new instance for every test, so these initialisers give each test its own
     * freshly set-up activity.
     */
    private final ActivityController<SettingAct> controller = Robolectric.buildActivity(SettingAct.class).setup();
    private final SettingAct act = controller.get();

    @Test
    public void showsVersionSpaceAndTheSavedMaxTime() {
        assertEquals("v1.0.0", text(R.id.tv_as_app_version));
        assertTrue(texts(act.findViewById(R.id.siv_as_storage)).contains("可用:"));
        // The appended bar makes the saved value match only as the whole text of one TextView, not
        // as part of a longer number.
        assertTrue(texts(act.findViewById(R.id.siv_as_max_time)).contains(SPManager.INSTANCE.maxRecordTime() + "|"));
    }

    @Test
    public void permissionRowShowsTheStateAndOpensTheDetails() {
        assertEquals(R.mipmap.ic_permission_warning, permissionIcon());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.pause().resume();
        assertEquals(R.mipmap.ic_permission_warning, permissionIcon()); // overlay still missing
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(R.mipmap.ic_permission_granted, permissionIcon());
        act.findViewById(R.id.siv_as_permission).performClick();
        assertEquals(PermissionDetailsAct.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void frameChoiceIsSavedAndShown() {
        act.findViewById(R.id.siv_as_frame).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("帧数配置", shadowOf(dialog).getTitle().toString());
        // Item 0 of the frame dialog is 60fps, and one click both saves it and rewrites the row's
        // text.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("60fps", SPManager.INSTANCE.frameSetting());
        assertTrue(texts(act.findViewById(R.id.siv_as_frame)).contains("60fps"));
    }

    @Test
    public void countdownNeedsTheOverlayPermission() {
        act.findViewById(R.id.siv_as_countdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("关闭", SPManager.INSTANCE.countdown());
        DialogFragment dialog = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("overlay_setting");
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.btn_dcd_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        act.findViewById(R.id.siv_as_countdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("5秒", SPManager.INSTANCE.countdown());
        assertTrue(texts(act.findViewById(R.id.siv_as_countdown)).contains("5秒"));
    }

    @Test
    public void feedbackRateLinksAndBack() {
        act.findViewById(R.id.rl_as_feedback).performClick();
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        act.findViewById(R.id.rl_as_appraise).performClick();
        assertEquals("market://details?id=" + act.getPackageName(), next().getDataString());

        Spanned policy = (Spanned) ((TextView) act.findViewById(R.id.tv_as_policy2)).getText();
        ClickableSpan[] links = policy.getSpans(0, policy.length(), ClickableSpan.class);
        links[0].onClick(null);
        assertEquals(AgreementActivity.class.getName(), next().getComponent().getClassName());
        links[1].onClick(null);
        assertEquals(PrivacyPolicyActivity.class.getName(), next().getComponent().getClassName());
        act.findViewById(R.id.bb).performClick();
        assertEquals(ICPActivity.class.getName(), next().getComponent().getClassName());

        act.findViewById(R.id.iv_as_back).performClick();
        assertTrue(act.isFinishing());
    }

    /**
     * Each call removes the next recorded start, so repeated calls in one test step through the
     * activities started, in order.
     */
    private Intent next() {
        return shadowOf(act).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id of the first shown ImageView in the permission row other than the
     * ic_setting_more arrow, or 0 if there is none. isShown skips the icon for whichever state is
     * hidden.
     */
    private int permissionIcon() {
        View row = act.findViewById(R.id.siv_as_permission);
        for (ImageView iv : images(row, new ArrayList<>())) {
            int res = shadowOf(iv.getDrawable()).getCreatedFromResId();
            if (iv.isShown() && res != R.mipmap.ic_setting_more) return res;
        }
        return 0;
    }

    /**
     * Collects every ImageView in depth-first order, so permissionIcon checks them in layout tree
     * order.
     */
    private static List<ImageView> images(View v, List<ImageView> out) {
        if (v instanceof ImageView) out.add((ImageView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) images(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
