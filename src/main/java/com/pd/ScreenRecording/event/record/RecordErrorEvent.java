package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

/**
 * 录制出错事件
 */
public class RecordErrorEvent {
    private ScreenRecorderManage.RecordingState mState;

    public static RecordErrorEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordErrorEvent(state);
    }

    private RecordErrorEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
