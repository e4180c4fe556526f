/*
 * Hosts the two main pages, recording and the video list, in a ViewPager with two tab images. It
 * also starts the floating-ball service when the user has it enabled and overlay permission is
 * held. onCreate fills the fragment list, then wires the views and tab clicks, builds the adapter
 * from that list and tries the service. Tab clicks and swipes both end in selectTab, which updates
 * the tab images and logs a page event. onNewIntent picks a tab from KEY_PAGER_INDEX. A
 * WINDOW_PERMISSION_REQUEST_CODE result retries the service and then runs the background-pop
 * check.
 */
package com.pd.ScreenRecording.biz.main;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dotools.dtcommon.utils.DevicesUtils_HuaWei;
import com.dotools.dtcommon.utils.DevicesUtils_MIUI;
import com.dotools.dtcommon.utils.DevicesUtils_MeiZu;
import com.dotools.dtcommon.utils.DevicesUtils_Oppo;
import com.dotools.dtcommon.utils.DevicesUtils_Vivo;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.main.list.VideoListFrag;
import com.pd.ScreenRecording.biz.main.record.RecordFrag;
import com.pd.ScreenRecording.biz.settings.SettingAct;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.ServiceManageUtil;
import com.pd.ScreenRecording.util.permission.PermissionUtils;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainAct extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * The only request code onActivityResult acts on; results with other codes are ignored here.
     */
    public static final int WINDOW_PERMISSION_REQUEST_CODE = 101;

    private ViewPager mViewPager;
    private ImageView mIvConfig;
    private ImageView mIvTab0;
    private ImageView mIvTab1;

    private VPAdapter mAdapter;


    /**
     * List order fixes the pager indices: 0 is the record page and 1 is the video list. Tabs,
     * onNewIntent and selectTab() all rely on this.
     */
    private ArrayList<Fragment> sfragmentList = new ArrayList<>();

    /**
     * Kept so that a later check which finds the permission granted can dismiss the dialog shown
     * earlier.
     */
    private DoubleChoiceDialog mBackstageDialog;

    /**
     * Read only by onNewIntent: 0 selects the record page, 1 the list, and a missing extra counts
     * as 0.
     */
    public static final String KEY_PAGER_INDEX = "key_pager_index";
    /**
     * True only between onResume and onPause.
     */
    public boolean isShow = false;

    @Override
    protected int getLayoutId() {
        return R.layout.act_main;
    }

    /**
     * Sends the page index as an extra; onCreate ignores it, so it takes effect only through
     * onNewIntent.
     */
    public static void actionStart(Context context, int pagerIdx) {
        Intent starter = new Intent(context, MainAct.class);
        starter.putExtra(KEY_PAGER_INDEX, pagerIdx);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is rebuilt on each create and must be filled before initData, because VPAdapter
        // keeps a reference to this same list.
        sfragmentList = new ArrayList<>();

        sfragmentList.add(RecordFrag.newInstance());
        sfragmentList.add(VideoListFrag.newInstance());

        initViews();
        initData();
        // Starts the floating ball at launch when the setting and the overlay permission allow it.
        startFloatingBallService();
        showHalfSplash(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Trace: index 1 clicks tab 1, which moves the pager and, through onPageSelected, swaps
        // the tab images; an index such as 5 clicks nothing and leaves the page as it was.
        int pagerIdx = intent.getIntExtra(KEY_PAGER_INDEX, 0);
        if (pagerIdx == 0) {
            mIvTab0.performClick();
        } else if (pagerIdx == 1) {
            mIvTab1.performClick();
        }
        showHalfSplash(pagerIdx);
    }

    @Override
    protected void initViews() {

        mIvConfig = findViewById(R.id.iv_am_config);
        mViewPager = findViewById(R.id.vp_am);
        mIvTab0 = findViewById(R.id.iv_am_tab0);
        mIvTab1 = findViewById(R.id.iv_am_tab1);

        initClicks();
    }

    @Override
    protected void initData() {

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed;
        // the other stops at started.
        mAdapter = new VPAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, sfragmentList);

        // Every page change, by swipe or tab click, goes through onPageSelected into selectTab.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //  切换Tab的状态
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setAdapter(mAdapter);
    }


    private void initClicks() {

        mIvConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAct.actionStart(MainAct.this);
            }
        });

        mIvTab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab of the page already shown does nothing, so no page event is
                // logged for it.
                if (mViewPager.getCurrentItem() == 0) {
                    return;
                }
                // onPageSelected calls selectTab, so the page-enter event is logged once.
                mViewPager.setCurrentItem(0, false);
            }
        });
        mIvTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() == 1) {
                    return;
                }
                mViewPager.setCurrentItem(1, false);
            }
        });
    }

    /**
     * Each call logs one page-enter event; any position other than 0 is treated as the list page.
     */
    private void selectTab(int position) {
        if (position == 0) {
            mViewPager.setCurrentItem(0, false);
            mIvTab0.setImageResource(R.mipmap.ic_tab_record_selected);
            mIvTab1.setImageResource(R.mipmap.ic_tab_list_unselected);
            Map<String, String> defaultParameters = new HashMap<>();
            defaultParameters.put("LuZhiYe", "进入");
            UMUtils.getInstance(BaseApp.Companion.getContext()).pagesNum(defaultParameters);
        } else {
            mViewPager.setCurrentItem(1, false);
            mIvTab0.setImageResource(R.mipmap.ic_tab_record_unselected);
            mIvTab1.setImageResource(R.mipmap.ic_tab_list_selected);
            Map<String, String> defaultParameters = new HashMap<>();
            defaultParameters.put("ShiPinLieBiaoYe", "进入");
            UMUtils.getInstance(BaseApp.Companion.getContext()).pagesNum(defaultParameters);
        }
    }

    /**
     * 检测窗口悬浮权授权
     */
    private boolean checkWindowPermission(Context context) {
        // Trace: below API 23, devices passing any of the five vendor checks count as granted, and
        // every other device falls through to false. From API 23, a device passing the
        // DevicesUtils_Vivo check below API 29 uses that helper's status, and all other cases use
        // the generic overlay check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (DevicesUtils_MIUI.isMIUI() || DevicesUtils_HuaWei.isHuaWeiRom() ||
                    DevicesUtils_MeiZu.isMeizuDevice() || DevicesUtils_Oppo.isOppoDevice() ||
                    DevicesUtils_Vivo.isVivoDevice()) {
                return true;
            }
        } else {
            if (DevicesUtils_Vivo.isVivoDevice()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return DevicesUtils_Vivo.getFloatPermissionStatus(context);
                }
            }

            return PermissionUtils.checkSysWindowPermission(context);
        }
        return false;
    }

    /**
     * 启动悬浮球服务
     */
    private void startFloatingBallService() {
        // Both the user's setting and the overlay permission must hold; otherwise nothing starts
        // and no permission is requested here.
        boolean isShowFloat = SPManager.INSTANCE.showFloatButton();
        Log.d(TAG, "startFloatingBallService: " + isShowFloat);
        if (isShowFloat && checkWindowPermission(getApplicationContext())) {
            ServiceManageUtil.INSTANCE.floatBallShow(getApplicationContext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ");
        switch (requestCode) {
            case WINDOW_PERMISSION_REQUEST_CODE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // After a one-second delay the permission is checked again. Every branch
                        // then calls startFloatingBallService, which repeats the check, so the
                        // service starts only if it now passes. The failure toast is skipped only
                        // for DevicesUtils_Vivo devices below API 29.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (checkWindowPermission(getApplicationContext())) {
                                    startFloatingBallService();
                                } else {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        if (DevicesUtils_Vivo.isVivoDevice()) {
                                            startFloatingBallService();
                                        } else {
                                            Toast.makeText(MainAct.this, "获取悬浮窗权限失败!", Toast.LENGTH_SHORT).show();
                                            startFloatingBallService();
                                        }
                                    } else {
                                        Toast.makeText(MainAct.this, "获取悬浮窗权限失败!", Toast.LENGTH_SHORT).show();
                                        startFloatingBallService();
                                    }
                                }
                                // The background-pop check runs after the overlay retry, whatever
                                // its outcome.
                                checkMIUIBackstagePop();
                            }
                        }, 1000);
                    }
                } else {
                    // Below API 23 the service is retried at once, with no delay and no
                    // background-pop check.
                    startFloatingBallService();
                }
                break;
        }

    }

    /**
     * 检查MIUI后台弹出权限
     */
    private void checkMIUIBackstagePop() {
        Log.d(TAG, "checkMIUIBackstagePop: ");
        //检查MIUI后台弹出权限
        if (DevicesUtils_MIUI.isMIUI()) {
            if (!PermissionUtils.checkBackstagePop(this)) {
                mBackstageDialog = new DoubleChoiceDialog.Builder()
                        .setTitle("重要提示")
                        .setContent(getResources().getString(R.string.miui_backstage_pop_notice))
                        .setPositiveEm(true)
                        .setPositiveText("确定")
                        .setNegativeText("取消")
                        .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                            @Override
                            public void onClickPositive(DoubleChoiceDialog dialog) {
                                DevicesUtils_MIUI.openMiuiPermissionsActivity(MainAct.this);
                                dialog.dismiss();
                            }

                            @Override
                            public void onClickNegative(DoubleChoiceDialog dialog) {
                                dialog.dismiss();
                            }
                        }).build();

                mBackstageDialog.show(getSupportFragmentManager(), "miuibackstage");
            } else {
                // When the permission is now granted, a dialog left from an earlier call is
                // closed; if none was shown, nothing happens.
                if (mBackstageDialog != null) {
                    mBackstageDialog.dismiss();
                }
            }
        }
    }


    //  ======================================================================================================================================
    //  ===================================================         Adapter          =========================================================
    //  ======================================================================================================================================
    private static class VPAdapter extends FragmentPagerAdapter {

        /**
         * Same list object as MainAct's sfragmentList, so getCount follows its current size.
         */
        private ArrayList<Fragment> mfragmentList;

        /**
         * @param behavior FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
         */
        public VPAdapter(FragmentManager fm, int behavior, ArrayList<Fragment> fragmentList) {
            super(fm, behavior);
            this.mfragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance, so no new fragment is created here.
            return mfragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mfragmentList.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager remove and re-add every page whenever
            // notifyDataSetChanged is called, instead of keeping them in place.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
    }

    private void showHalfSplash(int pagerIdx) {
    }
}
