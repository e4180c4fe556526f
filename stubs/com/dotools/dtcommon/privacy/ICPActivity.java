// Stand-in for the maker's dtcommon ICP filing page: a plain page with its text.
package com.dotools.dtcommon.privacy;

public class ICPActivity extends TextPageActivity {
    @Override
    String pageTitle() {
        return "ICP备案";
    }

    @Override
    String pageText() {
        return appName() + "的ICP备案信息由发布者提供。";
    }
}
