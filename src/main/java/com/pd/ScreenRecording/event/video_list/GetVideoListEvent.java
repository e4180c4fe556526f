package com.pd.ScreenRecording.event.video_list;

/**
 * 刷新视频列表事件
 */
public class GetVideoListEvent {

    public static GetVideoListEvent newInstance() {
        return new GetVideoListEvent();
    }

    private GetVideoListEvent() {
    }
}
