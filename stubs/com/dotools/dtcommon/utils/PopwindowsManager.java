// Stand-in for the maker's dtcommon PopwindowsManager: shows and dismisses the one permission
// notice popup.
package com.dotools.dtcommon.utils;

import android.app.Activity;
import android.view.Gravity;
import android.widget.PopupWindow;

public class PopwindowsManager {
    private static final PopwindowsManager INSTANCE = new PopwindowsManager();
    private PermissionAlertPopWin permissionPopWin;

    public static PopwindowsManager getInstance() {
        return INSTANCE;
    }

    public void showPermissionPopWin(Activity activity, String text, PermissionAlertPopWin.onClickCallback callback,
                                     PopupWindow.OnDismissListener dismissListener) {
        dismissPermissionPopWin();
        permissionPopWin = new PermissionAlertPopWin(activity, text, callback);
        permissionPopWin.setOnDismissListener(dismissListener);
        permissionPopWin.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void dismissPermissionPopWin() {
        if (permissionPopWin != null && permissionPopWin.isShowing()) {
            permissionPopWin.dismiss();
        }
        permissionPopWin = null;
    }
}
