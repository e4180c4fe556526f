// Stand-in for the maker's splash ad builder (switch model SDK): holds the splash settings.
package com.dotools.switchmodel.splash;

import android.app.Activity;
import android.view.ViewGroup;

public class SplashViewBuilder {
    private final Activity activity;
    private String ttNativePosID;
    private String txNativePosID;
    private int countDownDuration;
    private boolean isShowVip;
    private ViewGroup viewGroup;
    private SMSplashCallBack callBack;

    public SplashViewBuilder(Activity activity) {
        this.activity = activity;
    }

    public SplashViewBuilder setTtNativePosID(String id) {
        ttNativePosID = id;
        return this;
    }

    public SplashViewBuilder setTxNativePosID(String id) {
        txNativePosID = id;
        return this;
    }

    public SplashViewBuilder setCountDownDuration(int seconds) {
        countDownDuration = seconds;
        return this;
    }

    public SplashViewBuilder setIsShowVip(boolean show) {
        isShowVip = show;
        return this;
    }

    public SplashViewBuilder setViewGroup(ViewGroup group) {
        viewGroup = group;
        return this;
    }

    public SplashViewBuilder setCallBack(SMSplashCallBack callBack) {
        this.callBack = callBack;
        return this;
    }
}
