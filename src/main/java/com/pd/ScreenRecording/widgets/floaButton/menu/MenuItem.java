/*
 * Subclasses supply action, which runs on each tap with the item's own image view passed in.
 */
package com.pd.ScreenRecording.widgets.floaButton.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

/**
 * One button of the float menu. It owns its view, so a new icon shows at once in a built menu.
 */
public abstract class MenuItem {

    private final ImageView mView;

    public MenuItem(Context context) {
        mView = new ImageView(context);
        // Bound once; getView always returns this same view, which buildMenu moves between menus.
        mView.setOnClickListener(this::action);
    }

    public abstract void action(View view);

    public void setImageIcon(@DrawableRes int resId) {
        mView.setImageResource(resId);
    }

    public ImageView getView() {
        return mView;
    }
}
