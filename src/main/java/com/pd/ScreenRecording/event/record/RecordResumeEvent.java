package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

/**
 * 录制恢复事件
 */
public class RecordResumeEvent {
    private ScreenRecorderManage.RecordingState mState;

    public static RecordResumeEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordResumeEvent(state);
    }

    private RecordResumeEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
