/*
 * Shows a DoubleChoiceDialog with a listener in a Robolectric FragmentActivity, then recreates the
 * activity. It checks that a fragment is found under the tag "DoubleChoiceDialog" before the
 * recreate and that none is found after it. Each check follows an idle of the main looper, because
 * the fragment transactions run only when that looper is drained.
 */
package com.pd.ScreenRecording.widgets.dialog;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoubleChoiceDialogTest {

    @Test
    public void aCopyRestoredWithoutItsListenerClosesItself() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new DoubleChoiceDialog.Builder().setTitle("删除提示").setPositiveText("确定").setNegativeText("取消")
                .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                    @Override
                    public void onClickPositive(DoubleChoiceDialog dialog) {
                        // Neither button is clicked here; the listener exists only so the shown
                        // dialog has one.
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickNegative(DoubleChoiceDialog dialog) {
                        dialog.dismiss();
                    }
                }).build().show(controller.get().getSupportFragmentManager(), "DoubleChoiceDialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("DoubleChoiceDialog"));

        // recreate() saves the activity's state, destroys it and builds a new one, and the
        // fragment manager restores the dialog under the same tag. The null lookup after it
        // therefore means the restored dialog removed itself.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("DoubleChoiceDialog"));
    }
}
