/*
 * Clips an image view's drawing to a rectangle with rounded corners of a fixed 12dp radius.
 * onLayout records the view's size, and onDraw builds the clip path from it before the image is
 * drawn.
 */
package com.pd.ScreenRecording.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dotools.dtcommon.utils.DisplayUtils;
import com.pd.ScreenRecording.base.BaseApp;

public class RoundCornerImageView extends AppCompatImageView {

    private float width, height;
    /**
     * Converted to pixels once, when the class loads, so BaseApp's context must already exist
     * then. At density 3 this is 36px.
     */
    private static final int RADIUS = DisplayUtils.INSTANCE.dp2px(BaseApp.Companion.getContext(), 12f);

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Cached here so onDraw uses the size from the latest layout pass.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A view no wider or taller than the radius is drawn without clipping.
        if (width > RADIUS && height > RADIUS) {
            Path path = new Path();
            path.moveTo(12, 0);
            path.lineTo(width - RADIUS, 0);
            // Each corner is a quadratic curve with the sharp corner as its control point. At
            // 300×200px and a radius of 36, the top-right corner runs from (264,0) to (300,36).
            path.quadTo(width, 0, width,  RADIUS);
            path.lineTo(width, height - RADIUS);
            path.quadTo(width, height, width - RADIUS, height);
            path.lineTo(RADIUS, height);
            path.quadTo(0, height, 0, height - RADIUS);
            path.lineTo(0, RADIUS);
            path.quadTo(0, 0, RADIUS, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
