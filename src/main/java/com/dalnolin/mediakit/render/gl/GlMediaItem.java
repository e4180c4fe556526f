/*
 * Immutable value object for one entry on a GL render timeline. It holds a media id, a media URI,
 * an optional icon given as a bitmap and/or a URI, a filter configuration and a position type of
 * normal, header or tailer. Instances come only through the constructor or the nested Builder. The
 * Builder supplies defaults only for the config, which comes from a fresh GlFilterConfig.Builder,
 * and for the type, TYPE_NORMAL; id, URIs and icon stay null until their setters are called.
 */
package com.dalnolin.mediakit.render.gl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dalnolin.mediakit.render.filter.GlFilterConfig;

/**
 * GLRender timeline media item
 */
public final class GlMediaItem {

  private final String mMediaId;
  private final Uri mMediaUri;
  private final Bitmap mIcon;
  private final Uri mIconUri;
  private final GlFilterConfig mConfig;
  private final GlMediaType mMediaType;

  public GlMediaItem(String mediaId, Uri mediaUri, Bitmap icon, Uri iconUri,
      GlFilterConfig config, GlMediaType mediaType) {
    mMediaId = mediaId;
    mMediaUri = mediaUri;
    mIcon = icon;
    mIconUri = iconUri;
    mConfig = config;
    mMediaType = mediaType;
  }

  public GlFilterConfig getConfig() {
    return mConfig;
  }

  public Bitmap getIconBitmap() {
    return mIcon;
  }

  public Uri getIconUri() {
    return mIconUri;
  }

  public String getMediaId() {
    return mMediaId;
  }

  public GlMediaType getMediaType() {
    return mMediaType;
  }

  public Uri getMediaUri() {
    return mMediaUri;
  }

  /**
   * Leaves out the icon bitmap and the filter config, so two items that differ only in those print
   * identically.
   */
  @Override public String toString() {
    return mMediaId + ", " + mMediaUri + ", " + mIconUri + ", " + mMediaType;
  }

  public enum GlMediaType {TYPE_NORMAL, TYPE_HEADER, TYPE_TAILER}

  public static final class Builder {

    private String mMediaId;
    private Uri mMediaUri;
    private Bitmap mIcon;
    private Uri mIconUri;
    /**
     * Built once when the Builder is created, so every item built from one Builder without calling
     * setConfig shares this same config object.
     */
    private GlFilterConfig mConfig = new GlFilterConfig.Builder().build();
    private GlMediaType mMediaType = GlMediaType.TYPE_NORMAL;

    /**
     * Can be called repeatedly; each call takes a snapshot of the current setter values, and later
     * setter calls do not affect items already built.
     */
    public GlMediaItem build() {
      return new GlMediaItem(mMediaId, mMediaUri, mIcon, mIconUri, mConfig, mMediaType);
    }

    public Builder setConfig(GlFilterConfig config) {
      mConfig = config;
      return this;
    }

    public Builder setIconBitmap(Bitmap icon) {
      mIcon = icon;
      return this;
    }

    public Builder setIconUri(Uri iconUri) {
      mIconUri = iconUri;
      return this;
    }

    public Builder setMediaId(String mediaId) {
      mMediaId = mediaId;
      return this;
    }

    public Builder setMediaType(GlMediaType mediaType) {
      mMediaType = mediaType;
      return this;
    }

    public Builder setMediaUri(Uri mediaUri) {
      mMediaUri = mediaUri;
      return this;
    }
  }
}
