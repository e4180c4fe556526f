/*
 * Carries the recorder state with the stop event. Instances come only from newInstance and expose
 * the state through getState. FloatingService acts on the event type alone, resetting its ball to
 * the ready menu.
 */
package com.pd.ScreenRecording.event.record;

import com.bratalia.screenrecord.library.recorder.ScreenRecorderManage;

/**
 * 录制停止事件
 */
public class RecordStopEvent {
    private static final ScreenRecorderManage.RecordingState DEFAULT_STATE = ScreenRecorderManage.RecordingState.STOPPED;

    private ScreenRecorderManage.RecordingState mState;

    public static RecordStopEvent newInstance(ScreenRecorderManage.RecordingState state) {
        return new RecordStopEvent(state);
    }

    private RecordStopEvent(ScreenRecorderManage.RecordingState state) {
        mState = state;
    }

    public ScreenRecorderManage.RecordingState getState() {
        return mState;
    }
}
