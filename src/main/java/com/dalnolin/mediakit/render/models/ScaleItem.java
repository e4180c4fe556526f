/*
 * Immutable speed-change segment: a time-scale factor applied from startPositionMs to
 * endPositionMs. The Builder defaults to a factor of 1 over the range 0 to -1. build() copies the
 * three values with no checks, so a zero or negative factor, or an end before the start, is kept
 * exactly as given.
 */
package com.dalnolin.mediakit.render.models;

public class ScaleItem {

  private final float timeScale;
  private final long startPositionMs;
  private final long endPositionMs;

  private ScaleItem(float timeScale, long startPositionMs, long endPositionMs) {
    this.timeScale = timeScale;
    this.startPositionMs = startPositionMs;
    this.endPositionMs = endPositionMs;
  }

  public long getEndPositionMs() {
    return endPositionMs;
  }

  public long getStartPositionMs() {
    return startPositionMs;
  }

  public float getTimeScale() {
    return timeScale;
  }

  public static class Builder {
    private float timeScale = 1.f;
    private long startPositionMs = 0;
    private long endPositionMs = -1;

    public ScaleItem build() {
      return new ScaleItem(timeScale, startPositionMs, endPositionMs);
    }

    public Builder setEndPositionMs(long endPositionMs) {
      this.endPositionMs = endPositionMs;
      return this;
    }

    public Builder setStartPositionMs(long startPositionMs) {
      this.startPositionMs = startPositionMs;
      return this;
    }

    public Builder setTimeScale(float timeScale) {
      this.timeScale = timeScale;
      return this;
    }
  }
}
