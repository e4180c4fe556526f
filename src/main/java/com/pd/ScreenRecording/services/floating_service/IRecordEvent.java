package com.pd.ScreenRecording.services.floating_service;

/**
 * What the float ball does at each step of a recording.
 */
public interface IRecordEvent {
    void onRecordReady();

    void onRecordStart();

    void onRecordPause();

    void onRecordResume();

    void onRecordStop();

    void onRecordError();
}
