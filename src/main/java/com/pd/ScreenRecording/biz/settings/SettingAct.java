/*
 * Shows the recorder's settings screen. It has rows for permissions, frame rate, max record time,
 * countdown, screen-off recording, storage location and free space, plus feedback, rating and
 * agreement links. onCreate binds the views once, while initData runs on every onResume. Each
 * time, it resets the row defaults, overwrites the frame, max-time and countdown rows with values
 * from SPManager, re-registers click handlers, re-checks permissions and refreshes disk space.
 * Frame and countdown picks from XPopup lists are saved to SPManager and shown in the row at once.
 * Events are reported as one-entry key/value maps through UMUtils.
 */
package com.pd.ScreenRecording.biz.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dotools.dtcommon.privacy.AgreementActivity;
import com.dotools.dtcommon.privacy.ICPActivity;
import com.dotools.dtcommon.privacy.PrivacyPolicyActivity;
import com.dotools.dtcommon.utils.DevicesUtils_MIUI;
import com.dotools.dtcommon.utils.PackageUtils;
import com.dotools.dtcommon.utils.Utils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.constants.GlobalConstants;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.file.FileSizeUtil;
import com.pd.ScreenRecording.util.permission.PermissionUtils;
import com.pd.ScreenRecording.util.youmeng.UMUtils;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoicePicDialog;
import com.pd.ScreenRecording.widgets.itemviews.SettingItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置页面
 */
public class SettingAct extends BaseActivity {

    /**
     * Log tag used by initData and the two list-selection callbacks.
     */
    private static final String TAG = "SettingAct";

    /**
     * Entry point for other screens; the caller's context is used both to launch this activity and
     * to report the visit.
     */
    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, SettingAct.class));
        // One-entry map with the page key and value, handed to UMUtils.pagesNum right after the
        // launch request.
        Map<String,String> map = new HashMap<>();
        map.put("SheZhiYe","进入");
        UMUtils.getInstance(context).pagesNum(map);
    }

    /**
     * Row views bound once in initViews and reconfigured on every initData pass.
     */
    private SettingItemView mSivPermission;
    private SettingItemView mSivFrame;
    private SettingItemView mSivMaxTime;
    private SettingItemView mSivCountDown;
    private SettingItemView mSivScreenOff;
    private SettingItemView mSivStorageLocation;
    private SettingItemView mSivStorage;
    private RelativeLayout mRlFeedback;
    private RelativeLayout mRlAppraise;
    private TextView mTvPolicy;
    private TextView mTvAppVersion;
    private ImageView mIvBack;

    /**
     * Binds views only; data is filled in onResume so it runs after binding and again each time
     * the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-running initData here makes the permission icon, saved settings and free space reflect
     * changes made while away, for example after returning from PermissionDetailsAct or the
     * overlay permission request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_settings;
    }

    /**
     * Bound to the same view id as mTvAppVersion; initData writes the version text through this
     * field.
     */
    private TextView mTvVersion;

    /**
     * Must run before initData, which dereferences every field assigned here.
     */
    @Override
    protected void initViews() {
        mSivPermission = findViewById(R.id.siv_as_permission);
        mSivFrame = findViewById(R.id.siv_as_frame);
        mSivMaxTime = findViewById(R.id.siv_as_max_time);
        mSivCountDown = findViewById(R.id.siv_as_countdown);
        mSivScreenOff = findViewById(R.id.siv_as_screenoff);
        mSivStorageLocation = findViewById(R.id.siv_as_location);
        mSivStorage = findViewById(R.id.siv_as_storage);
        mRlFeedback = findViewById(R.id.rl_as_feedback);
        mRlAppraise = findViewById(R.id.rl_as_appraise);
        mTvPolicy = findViewById(R.id.tv_as_policy2);
        mTvAppVersion = findViewById(R.id.tv_as_app_version);
        mIvBack = findViewById(R.id.iv_as_back);
        mTvVersion = findViewById(R.id.tv_as_app_version);
        // The view with id bb opens ICPActivity; this listener is set once, unlike the handlers in
        // initClicks.
        findViewById(R.id.bb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingAct.this, ICPActivity.class));
            }
        });
    }


    /**
     * Order matters: the defaults below are written first, then initSP replaces the frame,
     * max-time and countdown texts with stored values, and the empty storage text is filled in at
     * the end.
     */
    @Override
    protected void initData() {
        Log.d(TAG, "initData: ");
        // Prefixes the package's version name with "v", so version name 1.2 shows as "v1.2".
        mTvVersion.setText("v" + PackageUtils.getVersionName(this, this.getPackageName()));
        mSivPermission.setTitle("必要权限检测");
        mSivPermission.showSwitch(false);
        mSivPermission.setRightTextMore("");
        // Initial icon state; checkPermissions below replaces it with the real result.
        mSivPermission.showPermissionIcon(true, true);
        mSivPermission.showMoreIcon(true);
        mSivPermission.showTopDivider(true);

        mSivFrame.setTitle("帧数配置");
        mSivFrame.showSwitch(false);
        mSivFrame.showMoreIcon(true);
        mSivFrame.setRightTextMore("24帧");
        mSivFrame.showPermissionIcon(false, false);
        mSivFrame.showMoreIcon(true);
        mSivFrame.showTopDivider(true);

        mSivMaxTime.setTitle("最长录制时间");
        mSivMaxTime.showSwitch(false);
        mSivMaxTime.showMoreIcon(true);
        mSivMaxTime.setRightTextMore("不限制");
        mSivMaxTime.showTopDivider(true);
        // The max-time row is configured like the others, then passed its own RelativeLayout
        // params so hideLayout can take it out of the visible layout.
        mSivMaxTime.hideLayout((RelativeLayout.LayoutParams) mSivMaxTime.getLayoutParams());

        mSivCountDown.setTitle("倒计时配置");
        mSivCountDown.setRightTextMore("关闭");
        mSivCountDown.showMoreIcon(true);
        mSivCountDown.showTopDivider(true);
        mSivCountDown.showBottomDivider(true);

        mSivScreenOff.setTitle("息屏后继续录制");
        mSivScreenOff.showTopDivider(true);
        // Right-hand text comes from GlobalConstants.UNAVAILABLE, and hideLayout then takes this
        // row out of view as well.
        mSivScreenOff.setRightText(GlobalConstants.UNAVAILABLE);
        mSivScreenOff.hideLayout((RelativeLayout.LayoutParams) mSivScreenOff.getLayoutParams());

        mSivStorageLocation.setTitle("存储位置");
        mSivStorageLocation.setRightText("系统相册");
        mSivStorageLocation.showMoreIcon(false);
        mSivStorageLocation.showTopDivider(true);

        mSivStorage.setTitle("可用空间");
        mSivStorage.setRightText("");
        mSivStorage.showMoreIcon(false);
        mSivStorage.showTopDivider(true);
        mSivStorage.showBottomDivider(true);

        initSpan();
        initClicks();
        initSP();
        checkPermissions();

        // Shows usable space over total space of the external storage root, both formatted by
        // FileSizeUtil, after the literal prefix on the left of the slash.
        mSivStorage.setRightText("可用:" + FileSizeUtil.INSTANCE.formatFileSize(Environment.getExternalStorageDirectory().getUsableSpace()) + "/"
                        + FileSizeUtil.INSTANCE.formatFileSize(Environment.getExternalStorageDirectory().getTotalSpace()));
    }


    /**
     * Sets the permission row's icon to the granted state only when storage, microphone, camera
     * and overlay checks all pass; any single failure selects the other state.
     */
    private void checkPermissions() {
        boolean isGrantStorage = XXPermissions.isGrantedPermissions(getApplicationContext(),
                Permission.WRITE_EXTERNAL_STORAGE,
                Permission.READ_EXTERNAL_STORAGE);
        boolean isGrantMicroPhone = XXPermissions.isGrantedPermissions(getApplicationContext(),
                Permission.RECORD_AUDIO);
        boolean isGrantCamera = XXPermissions.isGrantedPermissions(getApplicationContext(),
                Permission.CAMERA);
        // Below API 23 there is no runtime overlay permission to check, so it counts as granted.
        boolean isGrantOverlay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGrantOverlay = PermissionUtils.checkSysWindowPermission(this);
        }
        if (isGrantStorage && isGrantMicroPhone && isGrantCamera && isGrantOverlay) {
            mSivPermission.showPermissionIcon(true, true);
        } else {
            mSivPermission.showPermissionIcon(true, false);
        }
    }

    /**
     * Reads the three stored display strings from SPManager; they are the same strings the pickers
     * save, so a saved "5秒" comes back verbatim.
     */
    private void initSP() {
        // 帧数
        String frameSetting = SPManager.INSTANCE.frameSetting();
        mSivFrame.setRightTextMore(frameSetting);
        // 最长录制时间
        String maxTimeText = SPManager.INSTANCE.maxRecordTime();
        mSivMaxTime.setRightTextMore(maxTimeText);
        // 倒计时
        String countDownTimeText = SPManager.INSTANCE.countdown();
        mSivCountDown.setRightTextMore(countDownTimeText);
    }

    /**
     * Called from initData, so these listeners are replaced with equivalent ones on each resume.
     */
    private void initClicks() {
        // 返回
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 反馈
        mRlFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed support address and subject to Utils.sendEmail.
                Utils.INSTANCE.sendEmail(SettingAct.this, "support@mail.example" , "意见反馈"  );
            }
        });

        // 评价
        mRlAppraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navToMarketRate(SettingAct.this);
            }
        });

        // 帧数
        mSivFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked label is stored and shown as-is, so choosing index 3 saves "30fps建议"
                // including its suffix; readers of the frame setting receive that exact string.
                final String[] frameSettings = {"60fps", "50fps", "40fps", "30fps建议", "25fps", "20fps"};
                new XPopup.Builder(SettingAct.this)
                        .asCenterList("帧数配置", frameSettings,
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int pos, String text) {
                                        Log.d(TAG, "onSelect: pos: " + pos + " text: " + text);
                                        SPManager.INSTANCE.setFrameSetting(text);
                                        mSivFrame.setRightTextMore(text);
                                        Map<String,String> map = new HashMap<>();
                                        map.put("ZhenShuPeiZhi",text);
                                        // Reports the chosen label under the frame key through
                                        // funcNum, using the application context rather than the
                                        // activity.
                                        UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
                                    }
                                }).show();
            }
        });

        // 倒计时
        mSivCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 ("关闭") needs no permission; the timed options need the overlay
                // permission checked below.
                final String[] countDownSettings = {"关闭", "3秒", "5秒", "10秒"};
                new XPopup.Builder(SettingAct.this)
                        .asCenterList("倒计时配置", countDownSettings,
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int pos, String text) {
                                        Log.d(TAG, "onSelect: pos: " + pos + " text: " + text);
                                        // Saves only if the overlay permission is held or the user
                                        // chose index 0; otherwise nothing is stored and the row
                                        // keeps its previous text.
                                        if (PermissionUtils.checkSysWindowPermission(SettingAct.this) || pos == 0) {
                                            SPManager.INSTANCE.setCountdown(text);
                                            mSivCountDown.setRightTextMore(text);
                                        } else {
                                            // Explains the missing overlay permission; the
                                            // positive button starts an XXPermissions request for
                                            // SYSTEM_ALERT_WINDOW.
                                            new DoubleChoicePicDialog.Builder()
                                                    .setTitle(getResources().getString(R.string.permission_dialog_pic_title))
                                                    .setContent(getResources().getString(R.string.permission_dialog_pic_content))
                                                    .setPositiveEm(true)
                                                    .setPositiveText(getResources().getString(R.string.permission_dialog_positive))
                                                    .setNegativeText(getResources().getString(R.string.permission_dialog_negative))
                                                    .setListener(new DoubleChoicePicDialog.ButtonClickListener() {
                                                        @Override
                                                        public void onClickPositive(DoubleChoicePicDialog dialog) {
                                                            // The callbacks are empty, so a grant does not save
                                                            // the pending choice; the user must pick again, and
                                                            // onResume then refreshes the permission icon.
                                                            XXPermissions.with(SettingAct.this).permission(Permission.SYSTEM_ALERT_WINDOW).request(new OnPermissionCallback() {
                                                                @Override
                                                                public void onGranted(List<String> permissions, boolean allGranted) {
                                                                }

                                                                @Override
                                                                public void onDenied(List<String> permissions, boolean never) {
                                                                }
                                                            });
                                                            // Dismissed right after the request is issued,
                                                            // without waiting for its result.
                                                            dialog.dismiss();
                                                        }

                                                        @Override
                                                        public void onClickNegative(DoubleChoicePicDialog dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .build()
                                                    .show(getSupportFragmentManager(), "overlay_setting");
                                        }
                                        // Reached in both branches, so the selection is reported
                                        // even when it was not saved.
                                        Map<String,String> map = new HashMap<>();
                                        map.put("DaoJiShiPeiZhi",text);
                                        UMUtils.getInstance(BaseApp.Companion.getContext()).funcNum(map);
                                    }
                                }).show();
            }
        });
        // Opens the detailed permission screen; on return onResume re-runs checkPermissions.
        mSivPermission.setOnClickListener(view -> PermissionDetailsAct.actionStart(SettingAct.this));
    }

    /**
     * Builds the agreement sentence with two tappable, gray, underlined ranges, each opening its
     * own document activity.
     */
    private void initSpan() {
        // 知晓并同意用户协议及隐私政策中相关条款
        SpannableString spannableString = new SpannableString("知晓并同意用户协议及隐私政策中相关条款");
        // Two color and two underline objects are needed because one span instance can be attached
        // to only one range of a Spannable.
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.parseColor("#8E8E8E"));
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#8E8E8E"));
        UnderlineSpan underlineSpan1 = new UnderlineSpan();
        UnderlineSpan underlineSpan2 = new UnderlineSpan();
        //用户协议link
        ClickableSpan click1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(SettingAct.this, AgreementActivity.class));

            }
        };
        //隐私政策link
        ClickableSpan click2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(SettingAct.this, PrivacyPolicyActivity.class));
            }
        };
        // Ends are exclusive: 5 to 9 covers characters 5–8, the four characters "用户协议", and 10 to
        // 14 covers "隐私政策", skipping "及" at index 9. Editing the sentence requires recomputing
        // these offsets.
        spannableString.setSpan(click1, 5, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(click2, 10, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(foregroundColorSpan1, 5, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(foregroundColorSpan2, 10, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(underlineSpan1, 5, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(underlineSpan2, 10, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mTvPolicy.setText(spannableString);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
        mTvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }


    public static void navToMarketRate(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When DevicesUtils_MIUI reports true, the intent is pinned to one store package instead
        // of letting the system choose a handler.
        if (DevicesUtils_MIUI.isMIUI()) {//如果MIUI直接指定到小米应用商店
            intent.setPackage("com.xiaomi.market");
        }
        // Required because the method is static and may receive a non-activity context, from which
        // starting an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
