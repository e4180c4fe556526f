package com.pd.ScreenRecording.base;

import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * 根布局, set by the subclass in onCreateView
     */
    protected View mRoot;

    /**
     * 初始化视图
     */
    public abstract void initViews(View root);

    /**
     * 获取初始填充的数据
     */
    protected abstract void initData();
}
