/*
 * Builds a horizontal row in code that starts as a switch row and becomes a choice row once
 * setItems runs. The caller pushes saved values in through setSwitchEnable and setSelectedItem and
 * hears user changes through one EventListener. Both setters raise mFromCode around their changes
 * so that the widget listeners can tell them apart from taps.
 */
package com.pd.ScreenRecording.widgets.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

/**
 * A record setting row: icon, title, then a switch, or a choice of items once setItems is called.
 * Only the user's taps reach the listener; values set from code fire nothing.
 */
public class RecordSettingItemView extends LinearLayout {

    public interface EventListener {
        void onItemSelected(int index);

        void onSwitch(boolean isOpen);
    }

    private final ImageView mIvIcon;
    private final TextView mTvTitle;
    private final TextView mTvRight;
    private final RadioGroup mRgItems;
    private final Switch mSwitch;

    private EventListener mListener;
    /**
     * Set only inside the setters; the widget listeners run synchronously inside setChecked and
     * check, so they see it raised.
     */
    private boolean mFromCode;

    public RecordSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // One 12 dp unit sizes the row: a two-unit icon and half a unit of vertical padding, e.g.
        // 24 px, a 48 px icon and 12 px at density 2.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);

        mIvIcon = new ImageView(context);
        addView(mIvIcon, new LayoutParams(pad * 2, pad * 2));
        mTvTitle = new TextView(context);
        mTvTitle.setPadding(pad, 0, pad, 0);
        addView(mTvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTvRight = new TextView(context);
        mTvRight.setVisibility(GONE);
        addView(mTvRight);
        mRgItems = new RadioGroup(context);
        mRgItems.setOrientation(HORIZONTAL);
        mRgItems.setVisibility(GONE);
        addView(mRgItems);
        mSwitch = new Switch(context);
        addView(mSwitch);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mFromCode && mListener != null) {
                    mListener.onSwitch(isChecked);
                }
            }
        });
        mRgItems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is -1 when the selection is cleared; a button's position in the group
                // matches its place in the items given to setItems.
                if (!mFromCode && mListener != null && checkedId != -1) {
                    mListener.onItemSelected(group.indexOfChild(group.findViewById(checkedId)));
                }
            }
        });
    }

    public void setIcon(int resId) {
        mIvIcon.setImageResource(resId);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setRightText(String text) {
        mTvRight.setText(text);
        // Null and empty both hide the view, so it takes no space.
        mTvRight.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Turns the row into a choice of the given items (index = position); the switch is hidden.
     */
    public void setItems(String... items) {
        // Old buttons go first, so a second setItems replaces the choices instead of appending.
        mRgItems.removeAllViews();
        for (String item : items) {
            RadioButton button = new RadioButton(getContext());
            // RadioGroup tracks its selection by id, so each button needs a distinct one.
            button.setId(generateViewId());
            button.setText(item);
            mRgItems.addView(button);
        }
        mRgItems.setVisibility(VISIBLE);
        mSwitch.setVisibility(GONE);
    }

    public void setSwitchEnable(boolean enable, boolean checked) {
        // Raised before setChecked, during which the switch listener fires and skips the callback.
        mFromCode = true;
        mSwitch.setEnabled(enable);
        mSwitch.setChecked(checked);
        mFromCode = false;
    }

    /**
     * @param index   item to select, -1 for none (switch rows)
     * @param checked switch state
     */
    public void setSelectedItem(int index, boolean checked) {
        mFromCode = true;
        // An index out of range, -1 included, keeps the current selection rather than clearing it.
        if (index >= 0 && index < mRgItems.getChildCount()) {
            mRgItems.check(mRgItems.getChildAt(index).getId());
        }
        mSwitch.setChecked(checked);
        mFromCode = false;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }
}
