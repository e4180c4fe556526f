/*
 * Checks and opens the permissions for drawing over other apps and for starting screens from the
 * background. openWindowPermission only opens the settings page, so the caller checks again with
 * checkSysWindowPermission when the result returns under its request code.
 */
package com.pd.ScreenRecording.util.permission;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Method;

public class PermissionUtils {

    /**
     * MIUI's app-op for "后台弹出界面".
     */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /**
     * 检查系统设置中的悬浮框权限, as PermissionDetailsAct.checkSysWindowPermission
     *
     * @return true: 有权限 false: 无权限
     */
    public static boolean checkSysWindowPermission(Context context) {
        // Before API 23 the overlay permission is granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * 打开悬浮窗权限设置页, the result comes back to activity under requestCode
     */
    public static void openWindowPermission(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
    }

    /**
     * 检查MIUI后台弹出权限; false when the op is denied or can't be read
     */
    public static boolean checkBackstagePop(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // The int op overload of checkOpNoThrow is hidden, so it is found by reflection; it
            // returns a mode rather than throwing, and only MODE_ALLOWED counts as granted.
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (int) checkOp.invoke(ops, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
