package com.pd.ScreenRecording.event.record_cmd;

/**
 * 截屏命令
 */
public class RcmdScreenshotEvent {

    public static RcmdScreenshotEvent newInstance() {
        return new RcmdScreenshotEvent();
    }

    private RcmdScreenshotEvent() {
    }
}
