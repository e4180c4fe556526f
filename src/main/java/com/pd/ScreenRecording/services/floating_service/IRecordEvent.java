package com.pd.ScreenRecording.services.floating_service;

/**
 * 录制状态回调
 */
public interface IRecordEvent {
    void onRecordReady();

    void onRecordStart();

    void onRecordPause();

    void onRecordResume();

    void onRecordStop();

    void onRecordError();
}
