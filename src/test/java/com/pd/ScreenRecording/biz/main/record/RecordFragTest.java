/*
 * Drives MainAct's record page under Robolectric. Each test starts the activity, finds
 * RecordFrag's rows and record button by view id, and clicks them. It then checks what was saved
 * in SPManager, which dialog the fragment's child FragmentManager shows, and which activity,
 * service or EventBus event followed. Recording state is faked by swapping ScreenRecorderManage's
 * RecordBack for a proxy, and the test object subscribes itself to EventBus to catch start
 * commands. The recorder singleton, the float camera and the default bus all outlive a test, so
 * the @After method resets all three.
 */
package com.pd.ScreenRecording.biz.main.record;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bratalia.screenrecord.library.recorder.RecordBack;
import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.widgets.float_camera.FloatCamera;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordFragTest {

    /**
     * setup() runs create through resume and makes the activity visible, so RecordFrag is attached
     * and its views are in place before any click.
     */
    private static MainAct start() {
        return Robolectric.buildActivity(MainAct.class).setup().get();
    }

    /**
     * Looks only at the activity's top-level fragments and returns the first RecordFrag; with
     * none, the test fails here with an AssertionError.
     */
    private static RecordFrag frag(FragmentActivity act) {
        for (Fragment fragment : act.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordFrag) return (RecordFrag) fragment;
        }
        throw new AssertionError("no RecordFrag");
    }

    /**
     * findViewsWithText matches any view whose text contains the string, ignoring case, and this
     * returns the first one. With no match, found.get(0) throws IndexOutOfBoundsException, so a
     * renamed label fails the test at this call.
     */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Only the row's direct children are searched, so a Switch nested one level deeper is not
     * found; a row that is not a ViewGroup makes the cast throw.
     */
    private static Switch switchOf(View row) {
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Switch) return (Switch) group.getChildAt(i);
        }
        throw new AssertionError("no switch");
    }

    /** The dialog under tag, with its pending show done. */
    private static DialogFragment dialog(FragmentManager fm, String tag) {
        // show() on a DialogFragment only queues a transaction, so running pending ones first lets
        // findFragmentByTag see the dialog; null afterwards means no dialog was requested.
        fm.executePendingTransactions();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /**
     * The proxy answers getRecordStatus with the given state and returns null from every other
     * RecordBack method. Passing null clears the field instead, leaving the singleton with no
     * callback.
     */
    private static void setRecordState(ScreenRecorderManage.RecordingState state) throws Exception {
        Field field = ScreenRecorderManage.class.getDeclaredField("mRecordBack");
        field.setAccessible(true);
        field.set(ScreenRecorderManage.Companion.getInstance(), state == null ? null : Proxy.newProxyInstance(
                RecordBack.class.getClassLoader(), new Class<?>[]{RecordBack.class},
                (proxy, method, args) -> method.getName().equals("getRecordStatus") ? state : null));
    }

    /**
     * The recorder singleton, the float camera window and the default EventBus are shared across
     * the process, so anything left here would change the outcome of the next test.
     */
    @After
    public void stopped() throws Exception {
        setRecordState(null);
        FloatCamera.INSTANCE.hide();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Holds the last RcmdStartEvent received; it stays null unless the test registered this
     * instance on the bus.
     */
    private Object command;

    /**
     * With no thread mode given, EventBus delivers on the posting thread, so the field is set
     * before post returns.
     */
    @Subscribe
    public void onCommand(RcmdStartEvent event) {
        command = event;
    }

    /**
     * Clicks the orientation and resolution options by label and toggles the mic and float rows. A
     * second MainAct then checks that each control is restored from SPManager.
     */
    @Test
    public void rowsSaveTheChoiceAndShowItAgainWithoutFiringTheirListeners() {
        MainAct act = start();
        withText(act.findViewById(R.id.item_fr_1), "竖向").performClick();
        withText(act.findViewById(R.id.item_fr_2), "2K").performClick();
        switchOf(act.findViewById(R.id.item_fr_5)).performClick();
        // item_fr_0 is the float row; without overlay permission this click also raises the
        // overlay dialog (see the next test), but here only the saved flag is checked.
        switchOf(act.findViewById(R.id.item_fr_0)).performClick();
        assertEquals("竖向", SPManager.INSTANCE.recordOrientation());
        assertEquals("2K", SPManager.INSTANCE.recordResolution());
        assertFalse(SPManager.INSTANCE.openMic()); // on by default
        assertTrue(SPManager.INSTANCE.showFloatButton());

        // shown again, and the float row's value set from code asks for no overlay permission
        MainAct again = start();
        assertTrue(((Checkable) withText(again.findViewById(R.id.item_fr_1), "竖向")).isChecked());
        assertTrue(((Checkable) withText(again.findViewById(R.id.item_fr_2), "2K")).isChecked());
        assertFalse(switchOf(again.findViewById(R.id.item_fr_5)).isChecked());
        assertTrue(switchOf(again.findViewById(R.id.item_fr_0)).isChecked());
        // The lookup uses the second activity's fragment, so a dialog left over from the first
        // activity's click cannot count against it.
        assertNull(dialog(frag(again).getChildFragmentManager(), "overlay"));
    }

    @Test
    public void floatSwitchWithoutOverlayPermissionOpensItsSettingsPage() {
        MainAct act = start();
        // Robolectric starts with overlay drawing off, so this toggle raises the 'overlay' dialog.
        // Its right button starts the system overlay settings for a result, using MainAct's
        // request code.
        switchOf(act.findViewById(R.id.item_fr_0)).performClick();
        DialogFragment dialog = dialog(frag(act).getChildFragmentManager(), "overlay");
        dialog.requireView().findViewById(R.id.btn_dcd_right).performClick();
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(MainAct.WINDOW_PERMISSION_REQUEST_CODE, request.requestCode);
    }

    @Test
    public void frontCameraAsksForCameraThenSavesTheSwitch() throws Exception {
        MainAct act = start();
        View cameraSwitch = switchOf(act.findViewById(R.id.item_fr_4));
        cameraSwitch.performClick();
        assertNotNull(dialog(frag(act).getChildFragmentManager(), "camera_overlay"));
        assertFalse(SPManager.INSTANCE.frontCamera());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        setRecordState(ScreenRecorderManage.RecordingState.READY);
        cameraSwitch.performClick(); // off
        cameraSwitch.performClick(); // on again, now granted
        assertTrue(SPManager.INSTANCE.frontCamera());
        // The window manager shadow keeps added views in order, so the last entry is the window
        // shown most recently.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().get(windows.getViews().size() - 1) instanceof SurfaceView); // FloatCamera
    }

    @Test
    public void recordButtonWithoutStorageLeadsToPermissionDetails() {
        MainAct act = start();
        // Storage is a permission to ask for below API 33 only
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        // The finally block restores SDK_INT at once, so the dialog lookup and click below run at
        // 35 even if the record click throws.
        try {
            act.findViewById(R.id.iv_fr_record).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The 'permissions' dialog lives in the activity's own FragmentManager, unlike the overlay
        // dialogs, which RecordFrag's child manager owns.
        dialog(act.getSupportFragmentManager(), "permissions").requireView().findViewById(R.id.btn_dcd_right).performClick();
        assertEquals(PermissionDetailsAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordButtonStartsAndStopsRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainAct act = start();
        ImageView record = act.findViewById(R.id.iv_fr_record);
        tapCentre(record);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("recorder.services.action.start", service.getAction());

        setRecordState(ScreenRecorderManage.RecordingState.RECORDING);
        tapCentre(record);
        assertEquals("recorder.services.action.stop", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void withTheFloatBallOnTheButtonStartsThroughTheBall() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SPManager.INSTANCE.setShowFloatButton(true);
        EventBus.getDefault().register(this);
        tapCentre(start().findViewById(R.id.iv_fr_record));
        assertNotNull(command);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** A real tap: the button acts only on a release inside its centre. */
    private static void tapCentre(View view) {
        // Both events carry the same down time, and the release is stamped 50 ms later, a short
        // press. Coordinates are relative to the view, so its centre is half its width and half
        // its height.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs work that the touch handling posted to the main looper, such as the click queued on
        // release, before the caller makes its checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void timeRowAndButtonFollowTheRecordEvents() {
        MainAct act = start();
        EventBus.getDefault().post(RecordStartEvent.newInstance(ScreenRecorderManage.RecordingState.RECORDING));
        EventBus.getDefault().post(RecordTimeEvent.newInstance("00:05"));
        assertEquals(View.VISIBLE, act.findViewById(R.id.rl_fr_time).getVisibility());
        assertEquals("00:05", ((TextView) act.findViewById(R.id.tv_fr_time)).getText().toString());
        assertEquals(R.mipmap.ic_main_stop_btn, shadowOf(((ImageView) act.findViewById(R.id.iv_fr_record)).getDrawable()).getCreatedFromResId());

        EventBus.getDefault().post(RecordStopEvent.newInstance(ScreenRecorderManage.RecordingState.STOPPED));
        assertEquals(View.GONE, act.findViewById(R.id.rl_fr_time).getVisibility());
        assertEquals(R.mipmap.ic_main_record_btn, shadowOf(((ImageView) act.findViewById(R.id.iv_fr_record)).getDrawable()).getCreatedFromResId());
    }
}
