package com.pd.ScreenRecording.event.record_cmd;

/**
 * 恢复录制命令
 */
public class RcmdResumeEvent {

    public static RcmdResumeEvent newInstance() {
        return new RcmdResumeEvent();
    }

    private RcmdResumeEvent() {
    }
}
