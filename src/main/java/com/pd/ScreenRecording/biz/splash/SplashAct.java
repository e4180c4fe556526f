/*
 * Shows the launch splash ad and then routes the user onward: to the agreement screen if the
 * agreement flag is unset, to MainAct on a normal launch, or back to the previous screen when
 * started with the fetch extra. initData builds a SplashView whose callbacks all funnel into
 * doNext. doNext only moves on once mCanJump is set. onResume and onPause toggle mCanJump, so an
 * ad that ends while the activity is hidden waits until the user returns.
 */
package com.pd.ScreenRecording.biz.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.ObjectUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.vallelia.news.splashlibrary.callback.SplashCallBack;
import com.vallelia.news.splashlibrary.view.SplashView;
import com.vallelia.news.splashlibrary.view.SplashViewBuilder;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.SplashActivity;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.main.MainAct;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.Utils;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Splash页
 */
public class SplashAct extends BaseActivity {
    private static final String TAG = "SplashAct";

    private static final String KEY_FETCH = "key_fetch";

    private SplashView mSplashView;

    private FrameLayout mFlContainer;
    private boolean mCanJump = false;
    private boolean mAdClicked = false;

    /**
     * Starts the splash and reports a page-entry event through UMUtils. fetch is carried as an
     * extra that doNext reads later to decide between finishing and opening MainAct.
     */
    public static void actionStart(Context context, boolean fetch) {
        Intent intent = new Intent(context, SplashAct.class);
        intent.putExtra(KEY_FETCH, fetch);
        // A non-Activity context such as the application has no task to join, so NEW_TASK is
        // required or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        Map<String, String> map = new HashMap();
        map.put("KaiPingYe", "进入");
        UMUtils.getInstance(context).pagesNum(map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A relaunch that only brings an existing task forward ends here, before the views or the
        // ad are set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        initViews();
        // initViews finishes a launcher copy over a running task; that copy starts nothing.
        if (!isFinishing()) {
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
        // Back from a tapped ad's landing page it goes on at once, though onPause cleared the flag.
        if (mCanJump || mAdClicked) {
            mCanJump = true;
            doNext();

        }
        // After the first resume the flag is true, so a later ad callback navigates on its first
        // doNext call.
        mCanJump = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, a callback's doNext only arms the flag, and navigation is left to the next
        // onResume.
        mCanJump = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mFlContainer = findViewById(R.id.fl_as_container);
        // Only a non-root copy started as MAIN/LAUNCHER is closed; a copy started through
        // actionStart has no launcher category and stays.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
    }

    @Override
    protected void initData() {
        // Without the agreement, no analytics or ad initialisation runs and no splash view is
        // built.
        if (!SPManager.INSTANCE.agreement()) {
            navToAgreement();
            return;
        }
        // 完成所需的（即时）初始化。根据组件功能
        Utils.initUM(this);
        Utils.initAD(this);

        mSplashView = new SplashViewBuilder(this)
                .setViewGroup(mFlContainer)
                .setTtAppId("YOUR_TT_APP_ID")
                .setTtNativePosID("YOUR_TT_NATIVE_POS_ID")
                .setIsFullShow(true)
                .setCallBack(new SplashCallBack() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess: ");
                        doNext();
                    }

                    @Override
                    public void onFailed() {
                        Log.d(TAG, "onFailed: ");
                        doNext();
                    }

                    @Override
                    public void onSkip() {
                        Log.d(TAG, "onSkip: ");
                        doNext();
                    }

                    @Override
                    public void onClick() {
                        Log.d(TAG, "onClick: ");
                        mCanJump = true;
                        mAdClicked = true;
                    }
                })
                .creat();
        // The ad is shown only when the builder returned a view; otherwise no callback fires and
        // doNext is never reached from here.
        if (ObjectUtils.isNotEmpty(mSplashView)) {
            mSplashView.show();
        }
    }


    /**
     * Two-step gate: the first call while mCanJump is false only sets it, and the caller that
     * finds it true navigates. For example, onFailed during pause arms it, then onResume sees true
     * and calls again to proceed.
     */
    private void doNext() {
        if (!mCanJump) {
            mCanJump = true;
            return;
        }

        boolean fetch = getIntent().getBooleanExtra(KEY_FETCH, false);
        boolean agreement = SPManager.INSTANCE.agreement();
        Log.d(TAG, "doNext: fetch: " + fetch);
        if (agreement) {
            // With fetch true the splash was stacked over a running screen, so finishing returns
            // the user there instead of opening a second MainAct.
            if (fetch) {
                finish();
            } else {
                navToMain();
            }
        } else {
            navToAgreement();
        }

    }

    private void navToMain() {
        MainAct.actionStart(this, 0);
        finish();
    }

    private void navToAgreement() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

}
