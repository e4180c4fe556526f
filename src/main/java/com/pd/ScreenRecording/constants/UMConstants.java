/*
 * Holds the analytics key and the strings used in analytics event maps: ENTER marks a page visit,
 * and CLICK a tapped function.
 */
package com.pd.ScreenRecording.constants;

public class UMConstants {
    public static final String UM_KEY = "YOUR_UMENG_APP_KEY";

    public static final String FUNCTION_NUM = "function_num";
    public static final String PAGES_NUM = "pages_num";
    public static final String CLICK = "点击";

    public static final String ENTER = "进入";
    public static final String CLOSE = "关闭";
    public static final String OPEN = "开启";
}
