// Stand-in for the maker's dtcommon privacy policy page: a plain page with its text.
package com.dotools.dtcommon.privacy;

public class PrivacyPolicyActivity extends TextPageActivity {
    @Override
    String pageTitle() {
        return "隐私政策";
    }

    @Override
    String pageText() {
        return appName() + "使用存储、麦克风、相机和悬浮窗权限，仅用于录制屏幕、声音和前置摄像头画面，"
                + "以及显示悬浮球。录制的视频和截图只保存在本机。";
    }
}
