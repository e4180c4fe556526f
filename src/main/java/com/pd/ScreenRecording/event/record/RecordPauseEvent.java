package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

/**
 * 录制暂停事件
 */
public class RecordPauseEvent {
    private ScreenRecorderManage.RecordingState mState;

    public static RecordPauseEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordPauseEvent(state);
    }

    private RecordPauseEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
