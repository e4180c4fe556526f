package com.pd.ScreenRecording.event.record;

/**
 * 录制时间事件, text is "mm:ss" or "" once stopped
 */
public class RecordTimeEvent {
    private String mText;

    public static RecordTimeEvent newInstance(String text) {
        return new RecordTimeEvent(text);
    }

    private RecordTimeEvent(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
