/*
 * Two best-effort calls that close system UI; both swallow failure, so the caller never learns
 * whether anything closed.
 */
package com.pd.ScreenRecording.util.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class StatusBarUtil {

    /**
     * 收起通知栏 (hidden StatusBarManager.collapsePanels; does nothing where the platform refuses it)
     */
    @SuppressLint("WrongConstant")
    public static void collapseStatusBar(Context context) {
        try {
            // The service is named by string and its method found by reflection, since neither is
            // public API; a null service, a missing method or denied access all end in the catch.
            Object service = context.getSystemService("statusbar");
            Method collapse = service.getClass().getMethod("collapsePanels");
            collapse.invoke(service);
        } catch (Exception ignored) {
        }
    }

    /**
     * 关闭系统弹窗 (refused to apps targeting API 31+ unless a system dialog of theirs is on top)
     */
    public static void closeSystemDialog(Context context) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException ignored) {
        }
    }
}
