// Stand-in for the maker's dtcommon Oppo check: the device maker.
package com.dotools.dtcommon.utils;

import android.os.Build;

public class DevicesUtils_Oppo {
    public static boolean isOppoDevice() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
