// Stand-in for the maker's dtcommon permission notice popup: a PopupWindow with the notice text
// and an agree button; a tap outside or back dismisses it.
package com.dotools.dtcommon.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PermissionAlertPopWin extends PopupWindow {
    public interface onClickCallback {
        void onClickAgree();
    }

    public PermissionAlertPopWin(Activity activity, String text, onClickCallback callback) {
        super(activity);
        int padding = DisplayUtils.INSTANCE.dp2px(activity, 20);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);
        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(Color.BLACK);
        root.addView(message);
        Button agree = new Button(activity);
        agree.setText("同意");
        agree.setOnClickListener(v -> callback.onClickAgree());
        root.addView(agree);
        setContentView(root);
        setWidth(activity.getResources().getDisplayMetrics().widthPixels - 2 * padding);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
