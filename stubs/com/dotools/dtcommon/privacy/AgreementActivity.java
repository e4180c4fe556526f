// Stand-in for the maker's dtcommon user agreement page: a plain page with its text.
package com.dotools.dtcommon.privacy;

public class AgreementActivity extends TextPageActivity {
    @Override
    String pageTitle() {
        return "用户协议";
    }

    @Override
    String pageText() {
        return "欢迎使用" + appName() + "。本应用在您的设备上录制屏幕、截图并保存视频和图片。"
                + "使用本应用即表示您同意：只录制您有权录制的内容，并自行负责录制内容的使用。";
    }
}
