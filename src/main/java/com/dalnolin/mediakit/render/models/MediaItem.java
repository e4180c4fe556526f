/*
 * Immutable description of one media clip: its source URI, playback volume, a trim window and a
 * placement window in milliseconds, a loop flag and a five-value transform. The private
 * constructor means items come only from the nested Builder. The Builder holds the defaults:
 * volume 1, trim start and start position 0, both end times -1, no loop and an all-zero transform.
 * build() passes its current values straight through.
 */
package com.dalnolin.mediakit.render.models;

import android.net.Uri;

/**
 * 视频model
 */
public class MediaItem {
  private final Uri uri;
  private final float volume;
  private final long trimStartMs;
  private final long trimEndMs;
  private final long startPositionMs;
  private final long endPositionMs;
  private final boolean loop;
  /**
   * Laid out as leftDelta, topDelta, yaw, pitch, roll, in the order setTransform writes them.
   * getTransform returns this stored array itself, so writes to it change the item.
   */
  private final float[] transform;

  private MediaItem(Uri uri, float volume, long trimStartMs, long trimEndMs, long startPositionMs,
      long endPositionMs, boolean loop, float[] transform) {
    this.uri = uri;
    this.volume = volume;
    this.trimStartMs = trimStartMs;
    this.trimEndMs = trimEndMs;
    this.startPositionMs = startPositionMs;
    this.endPositionMs = endPositionMs;
    this.loop = loop;
    this.transform = transform;
  }

  public long getEndPositionMs() {
    return endPositionMs;
  }

  public long getStartPositionMs() {
    return startPositionMs;
  }

  public float[] getTransform() {
    return transform;
  }

  public long getTrimEndMs() {
    return trimEndMs;
  }

  public long getTrimStartMs() {
    return trimStartMs;
  }

  public Uri getUri() {
    return uri;
  }

  public float getVolume() {
    return volume;
  }

  public boolean isLoop() {
    return loop;
  }

  public static class Builder {
    private Uri uri;
    private float volume = 1.f;
    private long trimStartMs = 0;
    /**
     * -1 is what the item carries when setTrimEndMs is never called; endPositionMs below works the
     * same way.
     */
    private long trimEndMs = -1;
    private long startPositionMs = 0;
    private long endPositionMs = -1;
    private boolean loop = false;
    /**
     * Created once per Builder, so every item built without a setTransform call shares this one
     * array.
     */
    private float[] transform = new float[] { 0, 0, 0, 0, 0 };

    /**
     * No ranges are checked: for example, trimStart 5000 with trimEnd 2000, or a negative volume,
     * is stored as given.
     */
    public MediaItem build() {
      return new MediaItem(uri, volume, trimStartMs, trimEndMs, startPositionMs, endPositionMs,
          loop, transform);
    }

    public Builder setEndPositionMs(long endPositionMs) {
      this.endPositionMs = endPositionMs;
      return this;
    }

    public Builder setLoop(boolean loop) {
      this.loop = loop;
      return this;
    }

    public Builder setStartPositionMs(long startPositionMs) {
      this.startPositionMs = startPositionMs;
      return this;
    }

    public Builder setTransform(float leftDelta, float topDelta, float yaw, float pitch,
        float roll) {
      // A fresh array on each call, so items built before a later setTransform keep their earlier
      // values.
      transform = new float[] { leftDelta, topDelta, yaw, pitch, roll };
      return this;
    }

    public Builder setTrimEndMs(long trimEndMs) {
      this.trimEndMs = trimEndMs;
      return this;
    }

    public Builder setTrimStartMs(long trimStartMs) {
      this.trimStartMs = trimStartMs;
      return this;
    }

    public Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setVolume(float volume) {
      this.volume = volume;
      return this;
    }
  }
}
