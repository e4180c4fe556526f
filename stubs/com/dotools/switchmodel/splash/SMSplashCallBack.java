// Stand-in for the maker's splash ad callback (switch model SDK).
package com.dotools.switchmodel.splash;

public interface SMSplashCallBack {
    void onClick();

    void onFailed();

    void onShow();

    void onSuccess();

    void onVipClick();
}
