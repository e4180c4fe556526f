// Stand-in for the maker's dtcommon Huawei check: the EMUI version system property or the maker.
package com.dotools.dtcommon.utils;

import android.os.Build;
import android.text.TextUtils;

public class DevicesUtils_HuaWei {
    public static boolean isHuaWeiRom() {
        return !TextUtils.isEmpty(DevicesUtils_MIUI.systemProperty("ro.build.version.emui"))
                || "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
