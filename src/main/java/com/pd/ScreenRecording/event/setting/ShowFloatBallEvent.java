package com.pd.ScreenRecording.event.setting;

/**
 * 悬浮球显示/隐藏事件
 */
public class ShowFloatBallEvent {
    private boolean mShow;

    public static ShowFloatBallEvent newInstance(boolean show) {
        return new ShowFloatBallEvent(show);
    }

    private ShowFloatBallEvent(boolean show) {
        mShow = show;
    }

    public boolean isShow() {
        return mShow;
    }
}
