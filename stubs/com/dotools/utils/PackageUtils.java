// Stand-in for the maker's com.dotools.utils PackageUtils: the version code from the
// PackageManager and the channel from the manifest's meta-data UMENG_CHANNEL.
package com.dotools.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dotools.dtcommon.utils.ChannelMgr;

public class PackageUtils {
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getUmengChannel(Context context) {
        return ChannelMgr.getUmengChannel(context);
    }
}
