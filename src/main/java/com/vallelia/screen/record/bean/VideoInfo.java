/*
 * Holds one video's media fields, set once by the constructor and read through getters only.
 * BaseObservableBean is empty, so it adds nothing beyond the supertype that lets the media lists
 * hold this type.
 */
package com.vallelia.screen.record.bean;

import android.net.Uri;

import com.pd.ScreenRecording.util.file.BaseObservableBean;

/**
 * 视频信息, as AVFileUtil.getVideos reads it
 */
public class VideoInfo extends BaseObservableBean {
    private final String name;
    private final String album;
    private final String displayName;
    private final String mimeType;
    private final String path;
    private final Uri uri;
    private final long size;
    private final long duration;

    public VideoInfo(String name, String album, String displayName, String mimeType, String path,
                     Uri uri, long size, long duration) {
        this.name = name;
        this.album = album;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.path = path;
        this.uri = uri;
        this.size = size;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getAlbum() {
        return album;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }
}
