/*
 * Gets the runtime permissions and the system screen-capture consent needed before recording or
 * taking a screenshot, then hands the consent result to the recording service and closes. onCreate
 * reads the screenshot flag and checks audio and storage permissions. When any is missing, an
 * explanation popup leads to a runtime request; refusing, granting only part, or dismissing
 * without agreeing finishes the screen. With the permissions held, initMediaManager launches the
 * consent request with code 44, which onActivityResult matches.
 */
package com.pd.ScreenRecording.biz.capture_permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.dotools.dtcommon.utils.PermissionAlertPopWin;
import com.dotools.dtcommon.utils.PopwindowsManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseActivity;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.util.ServiceManageUtil;
import com.pd.ScreenRecording.util.notification.StatusBarUtil;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapturePermissionAct extends BaseActivity {

    private static final String TAG = "CapturePermissionAct";
    /**
     * Extra written by actionStart and read in initData; if it is missing, the screen assumes
     * recording.
     */
    private static final String KEY_IS_SCREENSHOT = "key_is_screenshot";
    private MediaProjectionManager mManager;
    private boolean mIsScreenshot;
    /**
     * Set before the consent screen is launched so it is launched once; an exception clears it
     * again.
     */
    private boolean managerInit;

    /**
     * 启动
     *
     * @param context      上下文
     * @param isScreenshot 是否是截屏，非截屏即为录屏
     */
    public static void actionStart(Context context, boolean isScreenshot) {
        Intent starter = new Intent(context, CapturePermissionAct.class);
        starter.putExtra(KEY_IS_SCREENSHOT, isScreenshot);
        // Starting an activity from a non-activity context, such as a service, needs a new task.
        if (!(context instanceof Activity)) {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
        // The page event is logged as soon as the start is requested, even if the screen later
        // finishes in the permission step.
        Map<String, String> defaultParameters = new HashMap<>();
        defaultParameters.put("FuChuangQuanXianYe", "进入");
        UMUtils.getInstance(context).pagesNum(defaultParameters);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity.onCreate never calls these, so each subclass calls them after
        // super.onCreate has set the layout.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        mIsScreenshot = getIntent().getBooleanExtra(KEY_IS_SCREENSHOT, false);

        initPermissions();
    }

    /**
     * Tells the popup's dismiss listener whether the user agreed; any other dismissal finishes the
     * screen.
     */
    private boolean misOk = false;

    private void initPermissions() {
        // All three must already be granted to skip the popup; holding only some of them still
        // goes through it.
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        //检查是否已授权
        if (XXPermissions.isGrantedPermissions(getApplicationContext(), permissions)) {
            initMediaManager();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PopwindowsManager.getInstance().showPermissionPopWin(CapturePermissionAct.this, "为保证程序的功能正常运行 需要您授予权限才能正常使用:\n\n 1.存储权限:录制视频存储至手机中\n 2.录音权限:用于录制时能录制音频\n 3.因手机限制录制时需要相机权限:用于屏幕录制\n", new PermissionAlertPopWin.onClickCallback() {
                        @Override
                        public void onClickAgree() {
                            // Set before the popup is dismissed so that its dismiss listener sees
                            // the agreement and does not finish the screen.
                            misOk = true;
                            PopwindowsManager.getInstance().dismissPermissionPopWin();
                            XXPermissions.with(CapturePermissionAct.this).permission(permissions).request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> list, boolean allGranted) {
                                    // allGranted is true only when every requested permission was granted.
                                    // A partial grant also ends this screen.
                                    if (allGranted) {
                                        initMediaManager();
                                    } else {
                                        finish();
                                    }
                                }

                                @Override
                                public void onDenied(List<String> list, boolean never) {
                                    finish();
                                }
                            });
                        }
                    }, new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (!misOk) {
                                finish();
                            }
                        }
                    });
                }
            }, 500);

        }
    }

    /**
     * 创建媒体管理器
     */
    private void initMediaManager() {
        if (!managerInit) {
            try {
                managerInit = true;
                mManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // From API 34 the consent request is built with the default-display config, which
                // limits capture to the default display; older versions use the plain request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityForResult(mManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()), 44);
                } else {
                    startActivityForResult(mManager.createScreenCaptureIntent(), 44);
                }

            } catch (Exception e) {
                // If getting the manager or launching the request fails, the guard is reset, a
                // toast is shown and the screen closes.
                managerInit = false;
                Toast.makeText(getApplicationContext(), "出现错误，请再试一次", Toast.LENGTH_SHORT).show();
                finish();
            }

            StatusBarUtil.closeSystemDialog(BaseApp.Companion.getContext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
        TIP：此处需要判断权限回调状态，根据授权模式判断要执行的下一步。
         */
        if (requestCode == 44 && resultCode == RESULT_OK) {
            //直接传递数据给録屏Service

            ServiceManageUtil.INSTANCE.setRecordingServiceRequest(getApplicationContext(), data, resultCode, mIsScreenshot);
            // The data and resultCode go to the recording service with the screenshot flag; the
            // activity then closes with no exit animation.
            finish();
            overridePendingTransition(0, 0);
        } else {
            // A cancelled consent or any other request code closes the screen without contacting
            // the service.
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_capture_permission;
    }

}
