package com.pd.ScreenRecording.event.video_list;

/**
 * 刷新图片列表事件
 */
public class GetImgListEvent {

    public static GetImgListEvent newInstance() {
        return new GetImgListEvent();
    }

    private GetImgListEvent() {
    }
}
