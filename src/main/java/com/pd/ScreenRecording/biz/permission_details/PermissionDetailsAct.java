/*
 * Shows four permissions (storage, microphone, camera and drawing over other apps), each as a row
 * with a granted or denied status, and lets the user request a missing one by tapping its row.
 * onCreate runs initViews, which binds the rows, sets their text and wires the click handlers, and
 * then initData, which reads the current grant state and paints each row. The three runtime
 * permissions are requested in place through XXPermissions, and their callbacks update the row
 * directly. The overlay permission needs the system settings page, so its outcome comes back
 * through onActivityResult under WINDOW_PERMISSION_REQUEST_CODE, where a grant also turns on the
 * floating button and starts its service.
 */
package com.pd.ScreenRecording.biz.permission_details;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dotools.dtcommon.utils.DevicesUtils_HuaWei;
import com.dotools.dtcommon.utils.DevicesUtils_MIUI;
import com.dotools.dtcommon.utils.DevicesUtils_MeiZu;
import com.dotools.dtcommon.utils.DevicesUtils_Oppo;
import com.dotools.dtcommon.utils.DevicesUtils_Vivo;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.util.ServiceManageUtil;
import com.pd.ScreenRecording.util.permission.PermissionUtils;
import com.pd.ScreenRecording.widgets.itemviews.PermissionItemView;

import java.lang.reflect.Method;
import java.util.List;

public class PermissionDetailsAct extends BaseActivity {

    private static final String TAG = "PermissionDetailsAct";

    /**
     * Ties the overlay settings launch to its handling in onActivityResult; results with any other
     * request code are ignored there.
     */
    private static final int WINDOW_PERMISSION_REQUEST_CODE = 99;

    private ImageView mIvBack;
    private TextView mTvTitle;
    private PermissionItemView mPivStorage;
    private PermissionItemView mPivAudio;
    private PermissionItemView mPivCamera;
    private PermissionItemView mPivOverlay;

    /**
     * A non-Activity context such as an application or service context needs
     * FLAG_ACTIVITY_NEW_TASK, or startActivity throws; an Activity context opens the screen in its
     * own task.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, PermissionDetailsAct.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initData, because initData writes status into the rows that
        // initViews looks up.
        initViews();
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_premission_details;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
        mIvBack = findViewById(R.id.iv_header_back);
        mTvTitle = findViewById(R.id.tv_header_title);
        mPivStorage = findViewById(R.id.piv_apd_storage);
        mPivAudio = findViewById(R.id.piv_apd_audio);
        mPivCamera = findViewById(R.id.piv_apd_camera);
        mPivOverlay = findViewById(R.id.piv_apd_overlay);

        //设置item标题
        mPivStorage.setTitles("存储位置权限", "拒绝此权限，将无法生成视频在手机内");
        mPivAudio.setTitles("录音权限", "拒绝此权限，录制的视频将没有声音");
        mPivCamera.setTitles("摄像头权限", "拒绝此权限，将无法开启前置主播模式");
        mPivOverlay.setTitles("在其他应用上层显示", "拒绝此权限，将无法开启悬浮快捷按钮");

        mTvTitle.setText("必要权限检测");

        initClicks();
    }

    private void initClicks() {
        //返回列表页
        mIvBack.setOnClickListener(
                v -> finish()
        );

        //申请存储位置权限
        mPivStorage.setOnClickListener(
                v -> {
                    // Tapping a row whose permission is already granted does nothing, since
                    // initData has already shown that row as granted.
                    if (XXPermissions.isGrantedPermissions(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) return;

                    XXPermissions.with(PermissionDetailsAct.this)
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // all is false when only one of the two storage permissions
                                    // was granted, so a partial grant still leaves the row marked
                                    // as not granted.
                                    mPivStorage.setStatus(all);
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    mPivStorage.setStatus(false);
                                }
                            });
                }
        );

        //申请录音权限
        mPivAudio.setOnClickListener(
                v -> {
                    if (XXPermissions.isGrantedPermissions(getApplicationContext(), Manifest.permission.RECORD_AUDIO))
                        return;

                    XXPermissions.with(PermissionDetailsAct.this)
                            .permission(Manifest.permission.RECORD_AUDIO)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    mPivAudio.setStatus(true);
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    mPivAudio.setStatus(false);
                                }
                            });
                }
        );

        //申请摄像头权限
        mPivCamera.setOnClickListener(
                v -> {
                    if (XXPermissions.isGrantedPermissions(getApplicationContext(), Manifest.permission.CAMERA))
                        return;

                    XXPermissions.with(PermissionDetailsAct.this)
                            .permission(Manifest.permission.CAMERA)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    mPivCamera.setStatus(true);
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    mPivCamera.setStatus(false);
                                }
                            });
                }
        );

        //申请浮窗权限
        mPivOverlay.setOnClickListener(
                v -> {
                    // Below API 23 (M) there is no runtime overlay permission, so the row counts
                    // it as granted and opens no settings page.
                    boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                            PermissionUtils.checkSysWindowPermission(getApplicationContext());
                    if (isGranted) return;   //已授权

                    // Opens the system overlay settings page for this package through a "package:"
                    // URI; the outcome is read in onActivityResult, not here, by checking the
                    // permission again.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), WINDOW_PERMISSION_REQUEST_CODE);
                }
        );
    }

    /**
     * Reads the grant state only once per onCreate; onResume does not refresh it, so afterwards
     * the rows change only through the request callbacks and onActivityResult.
     */
    @Override
    protected void initData() {
        //存储位置权限
        boolean isStorageGranted = XXPermissions.isGrantedPermissions(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //录音权限
        boolean isAudioGranted = XXPermissions.isGrantedPermissions(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        //摄像头权限
        boolean isCameraGranted = XXPermissions.isGrantedPermissions(getApplicationContext(), Manifest.permission.CAMERA);
        //浮窗权限
        boolean isWindowGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                true : PermissionUtils.checkSysWindowPermission(getApplicationContext());

        //设置权限状态
        mPivStorage.setStatus(isStorageGranted);
        mPivAudio.setStatus(isAudioGranted);
        mPivCamera.setStatus(isCameraGranted);
        mPivOverlay.setStatus(isWindowGranted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ");

        // Handles only the overlay request on API 23 and up, the only case in which this screen
        // opens the settings page.
        if (requestCode == WINDOW_PERMISSION_REQUEST_CODE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //request code = 99
            //延时处理开启浮窗的操作
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The result also counts as granted when DevicesUtils_Oppo.isOppoDevice() is
                    // true and the API is below 29 (Q), even if checkWindowPermission returns
                    // false. A grant saves the float-button flag, marks the row and starts the
                    // service; a refusal marks the row denied and shows a short toast.
                    if (checkWindowPermission() ||
                            (DevicesUtils_Oppo.isOppoDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {

                        // OPPO手机在API 29以下视为已授权
                        SPManager.INSTANCE.setShowFloatButton(true);

                        mPivOverlay.setStatus(true);

                        startFloatingBallService();
                    } else {
                        mPivOverlay.setStatus(false);
                        Toast.makeText(getApplicationContext(), "获取悬浮窗权限失败!", Toast.LENGTH_SHORT).show();
                    }
                }
            }, 300);
        }
    }

    /**
     * 启动悬浮球服务
     **/
    private void startFloatingBallService() {
        // Shows the floating ball through ServiceManageUtil with the application context, then
        // saves the switch as on, the same value onActivityResult has already stored.
        ServiceManageUtil.INSTANCE.floatBallShow(getApplicationContext());

        //设置开关状态
        SPManager.INSTANCE.setShowFloatButton(true);
    }

    /**
     * 浮窗权限的检测
     *
     * @return true: 有权限 flase: 无权限
     */
    private boolean checkWindowPermission() {
        // Below API 23 every path returns true, whichever ROM check matches; from API 23 on, the
        // answer comes from checkSysWindowPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (DevicesUtils_MIUI.isMIUI() || DevicesUtils_HuaWei.isHuaWeiRom()
                    || DevicesUtils_MeiZu.isMeizuDevice() || DevicesUtils_Oppo.isOppoDevice()
                    || DevicesUtils_Vivo.isVivoDevice()) {
                return true;
            }
            return true;
        } else {
            return checkSysWindowPermission();
        }
    }

    /**
     * 检查系统设置中的悬浮框权限
     *
     * @return true: 有权限 false: 无权限
     */
    private boolean checkSysWindowPermission() {
        // Starts as false, so a reflective lookup or invoke that throws, and is caught below,
        // reports the permission as missing.
        boolean isPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 通过反射调用 Settings.canDrawOverlays
            try {
                Class clazz = Settings.class;
                Method canDrawOverlaysMethod = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                // Settings.canDrawOverlays is static, so invoke gets null as its receiver; this
                // activity is passed as the Context argument, and the cast unboxes the Boolean
                // result.
                isPermission = (boolean) canDrawOverlaysMethod.invoke(null, this);
            } catch (Exception e) {
            }
        } else {
            isPermission = true;
        }
        return isPermission;
    }
}
