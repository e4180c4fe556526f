/*
 * FloatBallManager uses mSize as the menu window's width and mItemSize as its height.
 */
package com.pd.ScreenRecording.widgets.floaButton.menu;

/**
 * Width of the menu row beside the ball, and the size of each item in it.
 */
public class FloatMenuCfg {

    public final int mSize;
    public final int mItemSize;

    public FloatMenuCfg(int size, int itemSize) {
        mSize = size;
        mItemSize = itemSize;
    }
}
