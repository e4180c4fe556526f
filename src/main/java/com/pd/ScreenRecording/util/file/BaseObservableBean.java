package com.pd.ScreenRecording.util.file;

/**
 * Supertype of the media beans that AVFileUtil lists.
 */
public class BaseObservableBean {
}
