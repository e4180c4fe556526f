/*
 * Holds the ad placement ID strings for splash, double-reward, half-screen, and old- and new-user
 * banner ads as static constants in a class that is never instantiated.
 */
package com.pd.ScreenRecording.constants;

public class ADConstants {

    // 新开屏
    public static final String TT_SPLASH_ID = "YOUR_TT_SPLASH_ID";

    // 双奖励
    public static final String TT_FETCH_ID = "YOUR_TT_FETCH_ID";

    // 半屏广告
    public static final String TT_HALFSCREEN_ID = "YOUR_TT_HALFSCREEN_ID";

    // 老用户bannner
    public static final String TT_BANNER_ID = "YOUR_TT_BANNER_ID";

    // 新用户bannner
    public static final String TT_NEW_BANNER_ID = "YOUR_TT_NEW_BANNER_ID";

    private ADConstants(){}
}
