package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

/**
 * 录制准备就绪事件
 */
public class RecordReadyEvent {
    private ScreenRecorderManage.RecordingState mState;

    public static RecordReadyEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordReadyEvent(state);
    }

    private RecordReadyEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
