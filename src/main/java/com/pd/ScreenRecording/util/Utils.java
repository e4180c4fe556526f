/*
 * Starts the third-party SDKs: analytics, the ad SDK, a switch-state manager and a hot-splash
 * module. initThirdSdk runs them in that order, and because initAD also calls initKGS, initKGS
 * runs twice on that path. The channel string for analytics and the switch manager comes from
 * UMUtils.
 */
package com.pd.ScreenRecording.util;

import android.content.Context;

import com.blankj.utilcode.util.AppUtils;
import com.dotools.toutiaolibrary.TTManagerHolder;
import com.dotools.umlibrary.UMPostUtils;
import com.dotools.utils.PackageUtils;
import com.dtbus.ggs.KGSManager;
import com.vallelia.switchmodel.SMHolder;
import com.pd.ScreenRecording.util.youmeng.UMUtils;

public class Utils {

    public static void initThirdSdk(Context context){
        initUM(context);
        initAD(context);
        initKGS();
        // Version code and channel are joined with an empty string to pass them as text, so a null
        // channel reference would arrive as "null".
        SMHolder.Companion.getInstance().getHotSplash().init(
                context, context.getPackageName(),PackageUtils.getVersionCode(context)+"",
                PackageUtils.getUmengChannel(context)+"","HOT_AD"
        );
    }

    public static void initAD(Context context) {
        TTManagerHolder.doInit(context, "YOUR_TT_APP_ID", false,false,false,false, false,false);
        initKGS();
    }

    /**
     * Takes the application from the utility library's global getApp, not from a caller context,
     * so it needs no argument.
     */
    private static void initKGS() {
        String channel = UMUtils.getUmengChannel(com.blankj.utilcode.util.Utils.getApp());
        // A null or empty channel falls back to "111".
        new KGSManager(com.blankj.utilcode.util.Utils.getApp(), AppUtils.getAppPackageName(), channel == null || channel.isEmpty() ? "111" : channel, AppUtils.getAppVersionCode()).initSwitchState();
    }

    //友盟初始化
    public static void initUM(Context context) {
        String channel = UMUtils.getUmengChannel(context);
        UMPostUtils.INSTANCE.initAuto(context, "YOUR_UMENG_APP_KEY", channel);
    }
}
