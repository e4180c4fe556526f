package com.dalnolin.mediakit.compose;

/**
 * Video MIME types supported by the built-in video exporter.
 */
public enum MimeType {

    HEVC("video/hevc"),
    /**
     * VideoExporter.start falls back to AVC when the format has no MIME type.
     */
    AVC("video/avc"),
    MPEG4("video/mp4v-es"),
    H263("video/3gpp"),
    AUTO("");

    public final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

}
