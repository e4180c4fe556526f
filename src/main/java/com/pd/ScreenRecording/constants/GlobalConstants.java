/*
 * Holds one shared string constant, UNAVAILABLE, for user-facing text.
 */
package com.pd.ScreenRecording.constants;

/**
 * 常量
 */
public class GlobalConstants {
    public static final String UNAVAILABLE = "敬请期待";
}
