// Stand-in for the maker's dtcommon Meizu check: the device maker.
package com.dotools.dtcommon.utils;

import android.os.Build;

public class DevicesUtils_MeiZu {
    public static boolean isMeizuDevice() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
