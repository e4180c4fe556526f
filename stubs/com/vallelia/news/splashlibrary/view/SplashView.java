// Stand-in for the maker's splash ad view: there is no ad, so show() reports the failure at once
// and the caller moves on.
package com.vallelia.news.splashlibrary.view;

import android.util.Log;

public class SplashView {
    private final SplashViewBuilder builder;

    SplashView(SplashViewBuilder builder) {
        this.builder = builder;
    }

    public void show() {
        Log.d("SplashView", "show: no ad");
        if (builder.callBack != null) {
            builder.callBack.onFailed();
        }
    }
}
