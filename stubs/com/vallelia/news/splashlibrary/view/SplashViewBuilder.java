// Stand-in for the maker's splash ad library builder: holds the settings and makes the SplashView.
package com.vallelia.news.splashlibrary.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.vallelia.news.splashlibrary.callback.SplashCallBack;

public class SplashViewBuilder {
    final Activity activity;
    ViewGroup viewGroup;
    String ttAppId;
    String ttNativePosID;
    boolean isFullShow;
    SplashCallBack callBack;

    public SplashViewBuilder(Activity activity) {
        this.activity = activity;
    }

    public SplashViewBuilder setViewGroup(ViewGroup group) {
        viewGroup = group;
        return this;
    }

    public SplashViewBuilder setTtAppId(String id) {
        ttAppId = id;
        return this;
    }

    public SplashViewBuilder setTtNativePosID(String id) {
        ttNativePosID = id;
        return this;
    }

    public SplashViewBuilder setIsFullShow(boolean full) {
        isFullShow = full;
        return this;
    }

    public SplashViewBuilder setCallBack(SplashCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public SplashView creat() {
        return new SplashView(this);
    }
}
