/*
 * Base for portrait screens: onCreate locks portrait and inflates the layout from getLayoutId.
 * initViews and initData are left for subclasses to call, because this onCreate never calls them.
 */
package com.pd.ScreenRecording.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /*主要的创建流程*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //确定显示布局
        setContentView(getLayoutId());
    }

    /**
     * 初始化视图
     */
    protected abstract void initViews();

    /**
     * 获取初始填充的数据
     */
    protected abstract void initData();

    /**
     * Inflated inside super.onCreate, so subclasses can look up views only after that call
     * returns.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
