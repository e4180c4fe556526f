/*
 * Immutable description of one caption overlay. It holds the string and its styling (size, color,
 * a typeface object and a typeface name, shadow, stroke, background color, padding), an animation
 * type with its duration, a display window in milliseconds, a loop flag and the same five-value
 * transform layout used for clips. The Builder carries every default, and build() hands all 21
 * values by position to the private constructor. Adding a field therefore means updating the field
 * list, the constructor signature, the argument order in build() and toString together.
 */
package com.dalnolin.mediakit.render.models;

import android.graphics.Color;
import android.graphics.Typeface;

import com.dalnolin.mediakit.render.text.GlTextAnimationType;

import java.util.Arrays;

/**
 * 文字model
 */
public class TextItem {
  private final boolean ratioToScreen;
  private final float size;
  private final int color;
  private final Typeface typeface;
  private final String typefaceName;
  private final String text;
  /**
   * Each style is switched on by its own flag, independent of its values. Setting shadowColor to
   * red while hasShadow stays false still stores the red; stroke and background follow the same
   * pattern.
   */
  private final boolean hasShadow;
  private final int shadowColor;
  private final float shadowRadius;
  private final GlTextAnimationType animation;
  private final long animationDurationMs;
  private final boolean hasStroke;
  private final int strokeColor;
  private final float strokeWidth;
  private final boolean hasBgColor;
  private final int bgColor;
  private final float spacePadding;
  private final long startPositionMs;
  private final long endPositionMs;
  private final boolean loop;
  private final float[] transform;

  /**
   * Arguments are positional, and several neighbours share a type: shadowColor, strokeColor and
   * bgColor are all ints. Swapping two of them in build() would still compile and silently mix up
   * the colors.
   */
  private TextItem(boolean ratioToScreen, float size, int color, Typeface typeface,
      String typefaceName, String text, boolean hasShadow, int shadowColor, float shadowRadius,
      GlTextAnimationType animation, long animationDurationMs, boolean hasStroke, int strokeColor,
      float strokeWidth, boolean hasBgColor, int bgColor, float spacePadding, long startPositionMs,
      long endPositionMs, boolean loop, float[] transform) {
    this.ratioToScreen = ratioToScreen;
    this.size = size;
    this.color = color;
    this.typeface = typeface;
    this.typefaceName = typefaceName;
    this.text = text;
    this.hasShadow = hasShadow;
    this.shadowColor = shadowColor;
    this.shadowRadius = shadowRadius;
    this.animation = animation;
    this.animationDurationMs = animationDurationMs;
    this.hasStroke = hasStroke;
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
    this.hasBgColor = hasBgColor;
    this.bgColor = bgColor;
    this.spacePadding = spacePadding;
    this.startPositionMs = startPositionMs;
    this.endPositionMs = endPositionMs;
    this.loop = loop;
    this.transform = transform;
  }

  public GlTextAnimationType getAnimation() {
    return animation;
  }

  public long getAnimationDurationMs() {
    return animationDurationMs;
  }

  public int getBgColor() {
    return bgColor;
  }

  public int getColor() {
    return color;
  }

  public long getEndPositionMs() {
    return endPositionMs;
  }

  public int getShadowColor() {
    return shadowColor;
  }

  public float getShadowRadius() {
    return shadowRadius;
  }

  public float getSize() {
    return size;
  }

  public float getSpacePadding() {
    return spacePadding;
  }

  public long getStartPositionMs() {
    return startPositionMs;
  }

  public int getStrokeColor() {
    return strokeColor;
  }

  public float getStrokeWidth() {
    return strokeWidth;
  }

  public String getText() {
    return text;
  }

  public float[] getTransform() {
    return transform;
  }

  public Typeface getTypeface() {
    return typeface;
  }

  public String getTypefaceName() {
    return typefaceName;
  }

  public boolean isHasBgColor() {
    return hasBgColor;
  }

  public boolean isHasShadow() {
    return hasShadow;
  }

  public boolean isHasStroke() {
    return hasStroke;
  }

  public boolean isLoop() {
    return loop;
  }

  public boolean isRatioToScreen() {
    return ratioToScreen;
  }

  /**
   * Arrays.toString prints the five transform numbers rather than the array's identity. The
   * typeface appears through its own Object toString.
   */
  @Override public String toString() {
    return "TextItem{" + "ratioToScreen=" + ratioToScreen + ", size=" + size + ", color=" + color
        + ", typeface=" + typeface + ", typefaceName='" + typefaceName + '\'' + ", text='" + text
        + '\'' + ", hasShadow=" + hasShadow + ", shadowColor=" + shadowColor + ", shadowRadius="
        + shadowRadius + ", animation=" + animation + ", animationDurationMs=" + animationDurationMs
        + ", hasStroke=" + hasStroke + ", strokeColor=" + strokeColor + ", strokeWidth="
        + strokeWidth + ", hasBgColor=" + hasBgColor + ", bgColor=" + bgColor + ", spacePadding="
        + spacePadding + ", startPositionMs=" + startPositionMs + ", endPositionMs="
        + endPositionMs + ", loop=" + loop + ", transform=" + Arrays.toString(transform) + '}';
  }

  public static class Builder {
    /**
     * Defaults to true; per the setter's Javadoc, width and height then come from the screen
     * instead of custom values.
     */
    private boolean ratioToScreen = true;
    private float size = 20;
    private int color = Color.WHITE;
    private Typeface typeface;
    private String typefaceName;
    private String text;
    private boolean hasShadow = false;
    /**
     * Shadow and stroke colors default to transparent and the shadow radius to 5. These values are
     * stored even while their enable flags stay false.
     */
    private int shadowColor = Color.TRANSPARENT;
    private float shadowRadius = 5;
    /**
     * Starts as NONE, so the 2000 ms duration below is carried along even when no animation is
     * chosen.
     */
    private GlTextAnimationType animation = GlTextAnimationType.NONE;
    private long animationDurationMs = 2000; // default 2s
    private boolean hasStroke = false;
    private int strokeColor = Color.TRANSPARENT;
    private float strokeWidth = 0.f;
    private boolean hasBgColor = false;
    private int bgColor = Color.TRANSPARENT;
    private float spacePadding = 0;
    private long startPositionMs = 0;
    /**
     * Stays -1 unless setEndPositionMs is called. No ordering between start and end is enforced
     * anywhere in this Builder.
     */
    private long endPositionMs = -1;
    private boolean loop = false;
    /**
     * One array per Builder: every item built without a setTransform call holds this same array,
     * and getTransform exposes it for writing.
     */
    private float[] transform = new float[] { 0, 0, 0, 0, 0 };

    /**
     * Each call snapshots the current values into a new item, so one Builder can produce several
     * captions that differ by a setter or two.
     */
    public TextItem build() {
      return new TextItem(ratioToScreen, size, color, typeface, typefaceName, text, hasShadow,
          shadowColor, shadowRadius, animation, animationDurationMs, hasStroke, strokeColor,
          strokeWidth, hasBgColor, bgColor, spacePadding, startPositionMs, endPositionMs, loop,
          transform);
    }

    /**
     * 设置动画类型
     *
     * @param animation 动画类型
     * @return Builder
     */
    public Builder setAnimation(GlTextAnimationType animation) {
      this.animation = animation;
      return this;
    }

    /**
     * 设置动画时长(默认是2s)
     *
     * @param animationDurationMs 动画时长
     * @return Builder
     */
    public Builder setAnimationDurationMs(long animationDurationMs) {
      this.animationDurationMs = animationDurationMs;
      return this;
    }

    /**
     * 设置背景色
     *
     * @param bgColor 背景色 eg:Color.RED
     * @return Builder
     */
    public Builder setBgColor(int bgColor) {
      this.bgColor = bgColor;
      return this;
    }

    /**
     * 设置字幕文本颜色
     *
     * @param color 颜色 eg:Color.RED
     * @return Builder
     */
    public Builder setColor(int color) {
      this.color = color;
      return this;
    }

    /**
     * 设置字幕结束时间
     *
     * @param endPositionMs 时间(毫秒)
     * @return Builder
     */
    public Builder setEndPositionMs(long endPositionMs) {
      this.endPositionMs = endPositionMs;
      return this;
    }

    /**
     * 设置是否有背景色
     *
     * @param hasBgColor true有 false无
     * @return Builder
     */
    public Builder setHasBgColor(boolean hasBgColor) {
      // Only the flag changes here; bgColor keeps whatever was last set, transparent by default.
      this.hasBgColor = hasBgColor;
      return this;
    }

    /**
     * 是否有阴影
     *
     * @param hasShadow true有 false无
     * @return Builder
     */
    public Builder setHasShadow(boolean hasShadow) {
      this.hasShadow = hasShadow;
      return this;
    }

    /**
     * 设置字幕是否有描边
     *
     * @param hasStroke true有 false无
     * @return Builder
     */
    public Builder setHasStroke(boolean hasStroke) {
      this.hasStroke = hasStroke;
      return this;
    }

    /**
     * 设置字幕是否循环
     *
     * @param loop 是否循环
     * @return Builder
     */
    public Builder setLoop(boolean loop) {
      this.loop = loop;
      return this;
    }

    /**
     * 设置宽高是否通过屏幕计算
     *
     * @param ratioToScreen true宽高通过屏幕获取 false自定义宽高
     * @return Builder
     */
    public Builder setRatioToScreen(boolean ratioToScreen) {
      this.ratioToScreen = ratioToScreen;
      return this;
    }

    /**
     * 设置阴影颜色
     *
     * @param shadowColor 阴影颜色 eg:Color.RED
     * @return Builder
     */
    public Builder setShadowColor(int shadowColor) {
      this.shadowColor = shadowColor;
      return this;
    }

    /**
     * 设置阴影半径
     *
     * @param shadowRadius 阴影半径 eg:16
     * @return Builder
     */
    public Builder setShadowRadius(float shadowRadius) {
      this.shadowRadius = shadowRadius;
      return this;
    }

    /**
     * 设置大小
     *
     * @param size 大小
     * @return Builder
     */
    public Builder setSize(float size) {
      this.size = size;
      return this;
    }

    /**
     * 设置字幕padding
     *
     * @param spacePadding padding
     * @return Builder
     */
    public Builder setSpacePadding(float spacePadding) {
      this.spacePadding = spacePadding;
      return this;
    }

    /**
     * 设置字幕开始时间
     *
     * @param startPositionMs 时间(毫秒)
     * @return Builder
     */
    public Builder setStartPositionMs(long startPositionMs) {
      this.startPositionMs = startPositionMs;
      return this;
    }

    /**
     * 设置字幕描边颜色
     *
     * @param strokeColor 颜色 eg:Color.RED
     * @return Builder
     */
    public Builder setStrokeColor(int strokeColor) {
      this.strokeColor = strokeColor;
      return this;
    }

    /**
     * 设置字幕描边宽度
     *
     * @param strokeWidth 宽度 eg:16
     * @return Builder
     */
    public Builder setStrokeWidth(float strokeWidth) {
      this.strokeWidth = strokeWidth;
      return this;
    }

    /**
     * 设置字幕文本
     *
     * @param text 文本
     * @return Builder
     */
    public Builder setText(String text) {
      // Left null if never called; no empty-text check is made before build().
      this.text = text;
      return this;
    }

    /**
     * 设置位移旋转
     *
     * @param leftDelta 水平位移
     * @param topDelta 垂直位移
     * @param yaw 旋转角度
     * @param pitch 旋转角度
     * @param roll 旋转角度
     * @return Builder
     */
    public Builder setTransform(float leftDelta, float topDelta, float yaw, float pitch,
        float roll) {
      // Replaces the array rather than writing into it, so captions built earlier keep their own
      // transform values.
      transform = new float[] { leftDelta, topDelta, yaw, pitch, roll };
      return this;
    }

    /**
     * 设置字幕字体
     *
     * @param typeface 字幕字体
     * @return Builder
     */
    public Builder setTypeface(Typeface typeface) {
      // Typeface object and typefaceName are stored side by side; this Builder does not pick one
      // over the other when both are set.
      this.typeface = typeface;
      return this;
    }

    /**
     * 设置字幕字体名称
     *
     * @param typefaceName 字幕字体名称
     * @return Builder
     */
    public Builder setTypefaceName(String typefaceName) {
      this.typefaceName = typefaceName;
      return this;
    }
  }
}
