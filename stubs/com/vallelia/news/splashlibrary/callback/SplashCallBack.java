// Stand-in for the maker's splash ad library callback.
package com.vallelia.news.splashlibrary.callback;

public interface SplashCallBack {
    void onSuccess();

    void onFailed();

    void onSkip();

    void onClick();
}
