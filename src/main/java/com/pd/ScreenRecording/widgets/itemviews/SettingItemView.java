/*
 * Stacks an optional top divider, a horizontal row and an optional bottom divider, all built in
 * code. Only the title and the two right texts show by default; the permission icon, switch, more
 * arrow and both dividers start gone and each has its own show method. Every size comes from one
 * 16 dp unit.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pd.ScreenRecording.R;

/**
 * A settings row: title, then a right text, the permission state icon, a right text beside the
 * more arrow, a switch and the more arrow; dividers above and below.
 */
public class SettingItemView extends LinearLayout {

    private final View mTopDivider;
    private final View mBottomDivider;
    private final TextView mTvTitle;
    private final TextView mTvRight;
    private final ImageView mIvPermission;
    private final TextView mTvRightMore;
    private final Switch mSwitch;
    private final ImageView mIvMore;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        // divider adds itself to this layout, so the order of these calls is the order on screen:
        // top divider, row, bottom divider.
        mTopDivider = divider(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        addView(row);
        mBottomDivider = divider(context);

        mTvTitle = new TextView(context);
        mTvTitle.setTextColor(Color.BLACK);
        // Zero width with weight 1 lets the title take the spare width and pushes the other
        // widgets to the right end.
        row.addView(mTvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTvRight = new TextView(context);
        row.addView(mTvRight);
        mIvPermission = new ImageView(context);
        mIvPermission.setVisibility(GONE);
        // One and a half units, 24 dp (72 px at density 3); the more arrow is one unit.
        row.addView(mIvPermission, new LayoutParams(pad * 3 / 2, pad * 3 / 2));
        mTvRightMore = new TextView(context);
        mTvRightMore.setPadding(pad / 2, 0, pad / 2, 0);
        row.addView(mTvRightMore);
        mSwitch = new Switch(context);
        mSwitch.setVisibility(GONE);
        row.addView(mSwitch);
        mIvMore = new ImageView(context);
        mIvMore.setImageResource(R.mipmap.ic_setting_more);
        mIvMore.setVisibility(GONE);
        row.addView(mIvMore, new LayoutParams(pad, pad));
    }

    private View divider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        divider.setVisibility(GONE);
        // One pixel high at any density, across the full width.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        return divider;
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void showSwitch(boolean show) {
        mSwitch.setVisibility(show ? VISIBLE : GONE);
    }

    public void setRightText(String text) {
        mTvRight.setText(text);
    }

    public void setRightTextMore(String text) {
        mTvRightMore.setText(text);
    }

    /**
     * @param show    whether the state icon shows
     * @param granted all needed permissions are granted (else the warning icon)
     */
    public void showPermissionIcon(boolean show, boolean granted) {
        mIvPermission.setVisibility(show ? VISIBLE : GONE);
        // The image is set on every call, shown or not, so the caller passes the current state
        // even when hiding.
        mIvPermission.setImageResource(granted ? R.mipmap.ic_permission_granted : R.mipmap.ic_permission_warning);
    }

    public void showMoreIcon(boolean show) {
        mIvMore.setVisibility(show ? VISIBLE : GONE);
    }

    public void showTopDivider(boolean show) {
        mTopDivider.setVisibility(show ? VISIBLE : GONE);
    }

    public void showBottomDivider(boolean show) {
        mBottomDivider.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Takes the row out of the page: no height, not shown.
     */
    public void hideLayout(RelativeLayout.LayoutParams params) {
        // The caller's params object is changed in place and becomes this view's params, which
        // requests a new layout.
        params.height = 0;
        setLayoutParams(params);
        setVisibility(GONE);
    }
}
