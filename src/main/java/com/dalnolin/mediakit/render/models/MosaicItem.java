/*
 * Immutable description of a mosaic effect: a filter type, a list of Android Path outlines and the
 * millisecond window in which it applies. The Builder leaves type and paths null unless they are
 * set. It starts at 0 and ends at -1 by default. build() passes all four values through unchanged.
 */
package com.dalnolin.mediakit.render.models;

import android.graphics.Path;

import com.dalnolin.mediakit.render.filter.GlFilterType;

import java.util.List;

/**
 * 马赛克model
 */
public class MosaicItem {
  private final GlFilterType type;
  /**
   * The list given to setPaths is stored by reference, so later edits to that list or to its Path
   * objects show through getPaths.
   */
  private final List<Path> paths;
  private final long startPositionMs;
  private final long endPositionMs;

  private MosaicItem(GlFilterType type, List<Path> paths, long startPositionMs,
      long endPositionMs) {
    this.type = type;
    this.paths = paths;
    this.startPositionMs = startPositionMs;
    this.endPositionMs = endPositionMs;
  }

  public long getEndPositionMs() {
    return endPositionMs;
  }

  public List<Path> getPaths() {
    return paths;
  }

  public long getStartPositionMs() {
    return startPositionMs;
  }

  public GlFilterType getType() {
    return type;
  }

  public static class Builder {
    private GlFilterType type;
    private List<Path> paths;
    private long startPositionMs = 0;
    private long endPositionMs = -1;

    public MosaicItem build() {
      return new MosaicItem(type, paths, startPositionMs, endPositionMs);
    }

    public Builder setEndPositionMs(long endPositionMs) {
      this.endPositionMs = endPositionMs;
      return this;
    }

    public Builder setPaths(List<Path> paths) {
      this.paths = paths;
      return this;
    }

    public Builder setStartPositionMs(long startPositionMs) {
      this.startPositionMs = startPositionMs;
      return this;
    }

    public Builder setType(GlFilterType type) {
      this.type = type;
      return this;
    }
  }
}
