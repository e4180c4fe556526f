package com.pd.ScreenRecording.event.record_cmd;

/**
 * 开始录制命令
 */
public class RcmdStartEvent {

    public static RcmdStartEvent newInstance() {
        return new RcmdStartEvent();
    }

    private RcmdStartEvent() {
    }
}
