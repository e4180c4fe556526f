package com.pd.ScreenRecording.event.record_cmd;

/**
 * 停止录制命令
 */
public class RcmdStopEvent {

    public static RcmdStopEvent newInstance() {
        return new RcmdStopEvent();
    }

    private RcmdStopEvent() {
    }
}
