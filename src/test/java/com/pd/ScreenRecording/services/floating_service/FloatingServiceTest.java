/*
 * Tests the overlay service that shows a floating record ball, its three-button menu and a
 * countdown number as separate windows, by reading the views the WindowManager shadow holds.
 * Record events posted on EventBus change the ball's icon and time text and the menu's buttons.
 * Menu taps and notification command events turn into started service intents or activities, and
 * show/hide arrives both as start commands and as a settings event. Each test stores the ball
 * preference and creates the service through start(); tearDown destroys it and clears the shadow's
 * windows so none carry into the next test.
 */
package com.pd.ScreenRecording.services.floating_service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.SplashActivity;
import com.pd.ScreenRecording.event.record.RecordPauseEvent;
import com.pd.ScreenRecording.event.record.RecordReadyEvent;
import com.pd.ScreenRecording.event.record.RecordStartEvent;
import com.pd.ScreenRecording.event.record.RecordStopEvent;
import com.pd.ScreenRecording.event.record.RecordTimeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdScreenshotEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.event.setting.ShowFloatBallEvent;
import com.pd.ScreenRecording.sp.SPManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatingService> controller;

    private void start(boolean showBall) {
        // The preference is stored before create(), so the service sees it while it is being
        // created; ballStartsHiddenWhenTheSettingIsOff depends on this order.
        SPManager.INSTANCE.setShowFloatButton(showBall);
        controller = Robolectric.buildService(FloatingService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        ShadowWindowManagerImpl.reset();
    }

    /** The overlay window of the given type (ball FrameLayout, menu LinearLayout, count TextView), or null. */
    private <T extends View> T window(Class<T> type) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The exact class is compared instead of using instanceof, so a subclass such as a
            // Button, which is a TextView, is never taken for the count window.
            if (view.getClass() == type) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static int icon(View view) {
        // Gives the resource id the shown drawable was created from, so icons are compared by id
        // and not by pixels.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private LinearLayout openMenu() {
        window(FrameLayout.class).performClick();
        return window(LinearLayout.class);
    }

    private String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Each call takes the next queued service intent off the shadow, so successive calls see
        // successive starts; it returns null when nothing new was started.
        return intent == null ? null : intent.getAction();
    }

    @Test
    public void ballShowsAndHidesAndItsMenuSendsCommands() {
        start(true);
        LinearLayout menu = openMenu();
        assertEquals(3, menu.getChildCount());
        assertEquals(R.drawable.ic_float_record_button_start_52dp, icon(menu.getChildAt(0)));
        menu.getChildAt(0).performClick();
        // Choosing an entry closes the menu, so each later step opens it again through the ball.
        assertNull(window(LinearLayout.class));
        assertEquals("recorder.services.action.start", nextServiceAction());

        openMenu().getChildAt(1).performClick();
        assertEquals("recorder.services.action.screenshot", nextServiceAction());
        openMenu().getChildAt(2).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The FLOAT_BALL_HIDE command removes the ball window and FLOAT_BALL_SHOW adds it back;
        // the settings event then hides and shows it again.
        controller.withIntent(new Intent(FloatingService.FLOAT_BALL_HIDE)).startCommand(0, 1);
        assertNull(window(FrameLayout.class));
        controller.withIntent(new Intent(FloatingService.FLOAT_BALL_SHOW)).startCommand(0, 2);
        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(false));
        assertNull(window(FrameLayout.class));
        EventBus.getDefault().post(ShowFloatBallEvent.newInstance(true));
        assertNotNull(window(FrameLayout.class));
    }

    @Test
    public void destroyTakesTheBallAndItsMenuOffTheScreen() {
        start(true);
        openMenu();
        controller.destroy();
        assertNull(window(FrameLayout.class));
        assertNull(window(LinearLayout.class));
    }

    @Test
    public void ballStartsHiddenWhenTheSettingIsOff() {
        start(false);
        assertNull(window(FrameLayout.class));
    }

    @Test
    public void recordEventsSwapIconTextAndMenu() {
        start(true);
        FrameLayout ball = window(FrameLayout.class);
        EventBus.getDefault().post(RecordStartEvent.newInstance(null));
        // Child 0 of the ball is its icon and child 1 its time text, as the casts below rely on.
        assertEquals(R.drawable.ic_float_record_bg_52dp, icon(ball.getChildAt(0)));
        EventBus.getDefault().post(RecordPauseEvent.newInstance(null));
        LinearLayout menu = openMenu();
        assertEquals(R.drawable.ic_float_record_button_resume_52dp, icon(menu.getChildAt(0)));
        assertEquals(R.drawable.ic_float_record_button_stop_52dp, icon(menu.getChildAt(1)));

        EventBus.getDefault().post(RecordTimeEvent.newInstance("00:05"));
        // The time only appears on the text after the main looper has run its queue, so the looper
        // is idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:05", ((TextView) ball.getChildAt(1)).getText().toString());

        EventBus.getDefault().post(RecordStopEvent.newInstance(null));
        assertEquals(R.mipmap.ic_record_button_new, icon(ball.getChildAt(0)));
        assertEquals("", ((TextView) ball.getChildAt(1)).getText().toString());
        assertEquals(R.drawable.ic_float_record_button_start_52dp, icon(menu.getChildAt(0)));
    }

    @Test
    public void countdownFollowsTheSetting() {
        SPManager.INSTANCE.setCountdown("3秒");
        start(true);
        EventBus.getDefault().post(RecordReadyEvent.newInstance(null));
        // While counting down, the ball is off screen and the count window shows 3. After three
        // seconds of looper time the count is gone and the ball is back.
        assertNull(window(FrameLayout.class));
        assertEquals("3", window(TextView.class).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(window(TextView.class));
        assertNotNull(window(FrameLayout.class));

        // With the countdown setting changed, a ready event shows no count window and the ball
        // stays on screen.
        SPManager.INSTANCE.setCountdown("关闭");
        EventBus.getDefault().post(RecordReadyEvent.newInstance(null));
        assertNull(window(TextView.class));
        assertNotNull(window(FrameLayout.class));
    }

    @Test
    public void notificationCommandsGoThroughTheService() {
        start(true);
        EventBus.getDefault().post(RcmdStartEvent.newInstance());
        assertEquals("recorder.services.action.start", nextServiceAction());
        EventBus.getDefault().post(RcmdScreenshotEvent.newInstance());
        assertEquals("recorder.services.action.screenshot", nextServiceAction());
        // Nothing is recording, so a stop sends nothing.
        EventBus.getDefault().post(RcmdStopEvent.newInstance());
        assertNull(nextServiceAction());
    }
}
