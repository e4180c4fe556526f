/*
 * Holds the ball settings that FloatBallManager reads once when it builds its windows; all but
 * mHideHalfLater are fixed at construction.
 */
package com.pd.ScreenRecording.widgets.floaButton.floatball;

import android.graphics.drawable.Drawable;

/**
 * Size, icon and starting place of the float ball.
 */
public class FloatBallCfg {

    public enum Gravity {
        /**
         * mValue combines platform gravity flags and becomes the window gravity as is, so window
         * offsets count from the right and top edges.
         */
        RIGHT_TOP(android.view.Gravity.RIGHT | android.view.Gravity.TOP);

        public final int mValue;

        Gravity(int value) {
            mValue = value;
        }
    }

    public final int mSize;
    public final Drawable mIcon;
    public final Gravity mGravity;
    public final int mOffsetY;
    /**
     * Kept for the caller; the ball is always shown whole at its edge.
     */
    public boolean mHideHalfLater = true;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity, int offsetY) {
        mSize = size;
        mIcon = icon;
        mGravity = gravity;
        mOffsetY = offsetY;
    }

    public void setHideHalfLater(boolean hideHalfLater) {
        mHideHalfLater = hideHalfLater;
    }
}
