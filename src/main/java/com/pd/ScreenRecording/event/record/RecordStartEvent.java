/*
 * Carries a recorder state with the start-of-recording event delivered through EventBus;
 * FloatingService reacts to the event's type alone. Instances come only from newInstance.
 * DEFAULT_STATE, RECORDING, is exposed through getDefaultState.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

/**
 * 开始录制事件
 */
public class RecordStartEvent {
    public static final ScreenRecorderManage.RecordingState DEFAULT_STATE = ScreenRecorderManage.RecordingState.RECORDING;

    private ScreenRecorderManage.RecordingState mState;

    public static RecordStartEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordStartEvent(state);
    }

    private RecordStartEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public static ScreenRecorderManage.RecordingState getDefaultState() {
        return DEFAULT_STATE;
    }
}
