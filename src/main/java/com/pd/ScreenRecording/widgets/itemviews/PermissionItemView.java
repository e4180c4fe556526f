/*
 * Builds its row in code rather than from a layout file: a text column that takes the spare width,
 * and a status label at the right end. The caller fills the texts once with setTitles and calls
 * setStatus after each permission check; until then the label is empty.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A permission row: the permission's title and what refusing it costs, and its state on the right
 * ("已开启" when granted, "去开启" otherwise).
 */
public class PermissionItemView extends LinearLayout {

    private final TextView mTvTitle;
    private final TextView mTvDesc;
    private final TextView mTvStatus;

    public PermissionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels, e.g. 48 at density 3.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the text column all the width the status label leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTvTitle = new TextView(context);
        mTvTitle.setTextColor(Color.BLACK);
        texts.addView(mTvTitle);
        mTvDesc = new TextView(context);
        texts.addView(mTvDesc);
        mTvStatus = new TextView(context);
        addView(mTvStatus);
    }

    public void setTitles(String title, String desc) {
        mTvTitle.setText(title);
        mTvDesc.setText(desc);
    }

    public void setStatus(boolean granted) {
        mTvStatus.setText(granted ? "已开启" : "去开启");
        mTvStatus.setTextColor(granted ? Color.parseColor("#2E7D32") : Color.parseColor("#D32F2F"));
    }
}
