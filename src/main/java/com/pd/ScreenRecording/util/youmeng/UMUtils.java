/*
 * Sends analytics events through UMPostUtils and reads the channel value from the manifest's
 * meta-data. getInstance must run before funcNum or pagesNum, because it stores the Context they
 * send with each event, and it returns one shared instance.
 */
package com.pd.ScreenRecording.util.youmeng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dotools.umlibrary.UMPostUtils;
import com.pd.ScreenRecording.constants.UMConstants;

import java.util.HashMap;
import java.util.Map;

public class UMUtils {
    private static Context context;
    private static UMUtils um = null;
    private static HashMap<String, String> map = new HashMap<>();

    public static synchronized UMUtils getInstance(Context context) {
        map.clear();
        // The Context is static, so every event uses the Context from the latest getInstance call.
        UMUtils.context = context;
        if (um == null) {
            um = new UMUtils();
        }
        return um;
    }
    /**
     * 应用功能使用次数
     */
    public void funcNum(Map<String, String> map) {
        UMPostUtils.INSTANCE.onEventMap(context, UMConstants.FUNCTION_NUM, map);
    }

    /**
     * 页面访问数量
     */
    public void pagesNum(Map<String, String> map) {
        UMPostUtils.INSTANCE.onEventMap(context, UMConstants.PAGES_NUM, map);
    }

    public static String getUmengChannel(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A numeric value becomes its decimal text and a string is returned as is. Any other
            // type or a missing key gives an empty string, as does a null meta-data bundle, whose
            // exception is caught.
            Object value = appInfo.metaData.get("UMENG_CHANNEL");
            if (value instanceof Integer) {
                return  "" + appInfo.metaData.getInt("UMENG_CHANNEL");
            } else if (value instanceof String) {
                return appInfo.metaData.getString("UMENG_CHANNEL");
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
