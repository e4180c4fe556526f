// Stand-in for the maker's dtcommon ChannelMgr: reads the analytics key and channel from the
// manifest's meta-data (UMENG_APPKEY, UMENG_CHANNEL); null where the manifest has none.
package com.dotools.dtcommon.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ChannelMgr {
    public static String getUmengKey(Context context) {
        return metaData(context, "UMENG_APPKEY");
    }

    public static String getUmengChannel(Context context) {
        return metaData(context, "UMENG_CHANNEL");
    }

    static String metaData(Context context, String name) {
        try {
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = data == null ? null : data.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
