/*
 * Shows a splash screen with an ad view and then leaves for MainAct. onCreate sets up the ad and
 * logs launch events. It then either shows the privacy agreement dialog or starts a fallback timer
 * at once. The ad callbacks, the timer and onResume all go through jumpWhenCanClick. Its
 * canJumpImmediately flag is cleared by onPause and set by onResume, so a jump asked for in the
 * background waits for the next resume.
 */
package com.pd.ScreenRecording;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dotools.dtcommon.privacy.AgreementDialog;
import com.dotools.switchmodel.SMHolder;
import com.dotools.switchmodel.splash.SMSplashCallBack;
import com.dotools.switchmodel.splash.SplashViewBuilder;
import com.dotools.umlibrary.UMPostUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.sp.SPManager;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends FragmentActivity {
    private FrameLayout mContainer;
    private Handler mHandler;
    /**
     * Set by showsp so the polling timer is started at most once per activity instance.
     */
    private boolean isShowed = false;
    /**
     * Read from the launch intent only when the agreement was already accepted; otherwise it stays
     * true, so the jump opens MainAct.
     */
    private boolean isIcon = true;
    private Runnable runnable = null;
    /**
     * Polls done by the fallback runnable; it is never reset, so the chain ends on the fourth run.
     */
    private int count = 0;
    private SplashViewBuilder builder;
    public boolean canJumpImmediately = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        mContainer = findViewById(R.id.container);
        mHandler = new Handler();
        initRunnable();

        // The 2-unit countdown and the container go to the ad builder; click, failure and success
        // all pass through the same jump gate, while show and VIP clicks are ignored.
        builder = new SplashViewBuilder(this).setTtNativePosID("887408427")
            .setTxNativePosID("")
            .setCountDownDuration(2)
            .setIsShowVip(false)
            .setViewGroup(mContainer)
            .setCallBack(new SMSplashCallBack() {
                @Override
                public void onClick() {
                    jumpWhenCanClick();
                }

                @Override
                public void onFailed() {
                    jumpWhenCanClick();
                }

                @Override
                public void onShow() {

                }

                @Override
                public void onSuccess() {
                    jumpWhenCanClick();
                }

                @Override
                public void onVipClick() {

                }
            });
        SMHolder.Companion.getInstance().getSplash().createSplashView(builder);
        // Launch events are logged only for users who accepted the agreement earlier, tagged by
        // the isIcon extra; a first run under the dialog logs none of them.
        if (getIntent() != null && SPManager.INSTANCE.agreement()) {
            isIcon = getIntent().getBooleanExtra("isIcon", true);
            Map<String, String> defaultParameters = new HashMap<>();
            if (isIcon) {
                defaultParameters.put("splash", "isIcon");
            } else {
                defaultParameters.put("splash", "noIcon");
            }
            UMPostUtils.INSTANCE.onEventMap(this, "flash_show_in_app", defaultParameters);
            UMPostUtils.INSTANCE.onEvent(this, "splash_activity_create");
        }

        if (!SPManager.INSTANCE.agreement()) {
            AgreementDialog agreementDialog = new AgreementDialog(this, getString(R.string.welcome_dialog_notice));
            agreementDialog.setOkClick(new AgreementDialog.OnBtnClickListener() {
                @Override
                public void onOkClick() {
                    // The agreement is saved and the app init is run before showsp starts the
                    // fallback timer.
                    SPManager.INSTANCE.setAgreement(true);
                    UMPostUtils.INSTANCE.submitPolicyGrant(getApplication(), true);
                    ((BaseApp) getApplication()).init();
                    showsp();
                }

                @Override
                public void onUnOKClick() {
                }
            });
            mHandler.postDelayed(() -> {
                agreementDialog.show();
            }, 300);
        } else {
            showsp();
        }

    }

    private void showsp() {
        if (!isShowed) {
            isShowed = true;
            mHandler.postDelayed(runnable, 300);
        }
    }

    /**
     * For Back the && short-circuits, so false is returned without calling super.onKeyDown; every
     * other key gets super's result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //阻止系统返回键
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event);
    }

    /**
     * This is a two-step gate. The first call only arms canJumpImmediately, and the next call
     * leaves. Ad callbacks and onResume share it. When isIcon is false the splash just finishes
     * without opening MainAct. Leaving stops the fallback timer.
     */
    private void jumpWhenCanClick() {
        if (canJumpImmediately) {
            mHandler.removeCallbacks(runnable);
            if (isIcon) {
                Intent intent = new Intent(this, MainAct.class);
                intent.putExtra("isSplash", true);
                startActivity(intent);
            }
            finish();
        } else {
            canJumpImmediately = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A callback that came while paused only re-armed the flag, so the jump it asked for
        // happens here on return.
        if (canJumpImmediately) {
            jumpWhenCanClick();
        }
        // On a first resume this arms the gate, so the next ad callback leaves at once.
        canJumpImmediately = true;
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJumpImmediately = false;
    }


    private void initRunnable() {
        if (runnable == null) {
            // Trace: the first run comes 300 ms after showsp with count 0, then one run every 500
            // ms while count climbs to 3; the fourth run, about 1.8 s after showsp, leaves
            // whatever the ad has done.
            runnable = () -> {

                if (count >= 3) {
                    // Forcing the flag makes jumpWhenCanClick leave now instead of only arming,
                    // even if onPause cleared it.
                    canJumpImmediately = true;
                    jumpWhenCanClick();
                } else {
                    count++;
                    mHandler.postDelayed(runnable, 500);
                }
            };
        }
    }
}
