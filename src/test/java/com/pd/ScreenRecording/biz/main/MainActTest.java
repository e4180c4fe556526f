/*
 * Checks MainAct's two-page ViewPager and its tab icons, entry through actionStart, the settings
 * icon, and when the float-ball service starts. The last two tests feed onActivityResult a
 * cancelled overlay-permission result and advance the looper by one second to reach the deferred
 * re-check. On an ordinary device it shows a toast. With the MIUI version property set and the op
 * refused, it shows the dialog fragment tagged miuibackstage.
 */
package com.pd.ScreenRecording.biz.main;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.settings.SettingAct;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    private static MainAct start() {
        return Robolectric.buildActivity(MainAct.class).setup().get();
    }

    private static int pageOf(Activity act) {
        // Returns the current page index of the pager with id vp_am.
        return ((ViewPager) act.findViewById(R.id.vp_am)).getCurrentItem();
    }

    private static int iconOf(Activity act, int id) {
        // Reads back which resource the tab's drawable was made from, so selected and unselected
        // icons can be told apart.
        return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsAndSwipesSwitchPagesAndIcons() {
        MainAct act = start();
        // Clicking tab 1 selects page 1 and swaps both icons, not only the clicked one.
        act.findViewById(R.id.iv_am_tab1).performClick();
        assertEquals(1, pageOf(act));
        assertEquals(R.mipmap.ic_tab_record_unselected, iconOf(act, R.id.iv_am_tab0));
        assertEquals(R.mipmap.ic_tab_list_selected, iconOf(act, R.id.iv_am_tab1));

        ((ViewPager) act.findViewById(R.id.vp_am)).setCurrentItem(0, true); // a swipe back
        // Icons follow a page change even when it did not come from a tab click.
        assertEquals(0, pageOf(act));
        assertEquals(R.mipmap.ic_tab_record_selected, iconOf(act, R.id.iv_am_tab0));
        assertEquals(R.mipmap.ic_tab_list_unselected, iconOf(act, R.id.iv_am_tab1));
    }

    @Test
    public void actionStartWithPageOneOpensTheListInTheRunningScreen() {
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        // actionStart starts MainAct again. The test takes the started intent and feeds it back
        // through newIntent to the running instance.
        MainAct.actionStart(controller.get(), 1);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), intent.getComponent().getClassName());
        // newIntent delivers to the same activity, which must then pick page 1 from the intent.
        controller.newIntent(intent);
        assertEquals(1, pageOf(controller.get()));
    }

    @Test
    public void settingsIconOpensSettingAct() {
        MainAct act = start();
        act.findViewById(R.id.iv_am_config).performClick();
        assertEquals(SettingAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void floatBallStartsOnlyWithTheSettingAndTheOverlayPermission() {
        // The setting alone is not enough: without overlay permission, no service is started.
        SPManager.INSTANCE.setShowFloatButton(true);
        start();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Once overlays are allowed, a second MainAct starts the service with the action
        // float_ball_show.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        assertEquals("float_ball_show", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void overlayResultRechecksAfterASecondAndToastsOnFailure() {
        MainAct act = start();
        // A cancelled result with no data. The check is deferred, so no toast appears yet.
        act.onActivityResult(MainAct.WINDOW_PERMISSION_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        // After one second the re-check runs and, without overlay permission, shows the failure
        // toast.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("获取悬浮窗权限失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miuiWithoutBackgroundPopOffersItsDialog() {
        // The MIUI version property is set before startup, so MainAct sees it from the start.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        MainAct act = start();
        // The op is set to ignored for this app's uid and package after startup, before the result
        // arrives.
        shadowOf((AppOpsManager) act.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(10021, Process.myUid(), act.getPackageName(), AppOpsManager.MODE_IGNORED); // MIUI's background-pop op
        act.onActivityResult(MainAct.WINDOW_PERMISSION_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("miuibackstage"));
    }
}
