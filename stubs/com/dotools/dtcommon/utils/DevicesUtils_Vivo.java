// Stand-in for the maker's dtcommon Vivo checks: the device maker, and the overlay permission
// state (the platform's check; Vivo's own permission store is not readable here).
package com.dotools.dtcommon.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DevicesUtils_Vivo {
    public static boolean isVivoDevice() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean getFloatPermissionStatus(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
