package com.pd.ScreenRecording.event.record_cmd;

/**
 * 暂停录制命令
 */
public class RcmdPauseEvent {

    public static RcmdPauseEvent newInstance() {
        return new RcmdPauseEvent();
    }

    private RcmdPauseEvent() {
    }
}
