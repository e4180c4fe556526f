// Stand-in for the maker's dtcommon privacy agreement dialog: shows the notice with agree and
// decline buttons and tells the listener; declining also closes the activity (the app is not used).
package com.dotools.dtcommon.privacy;

import android.app.Activity;
import android.app.AlertDialog;

public class AgreementDialog {
    public interface OnBtnClickListener {
        void onOkClick();

        void onUnOKClick();
    }

    private final Activity activity;
    private final String notice;
    private OnBtnClickListener listener;

    public AgreementDialog(Activity activity, String notice) {
        this.activity = activity;
        this.notice = notice;
    }

    public void setOkClick(OnBtnClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage(notice)
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    if (listener != null) listener.onOkClick();
                })
                .setNegativeButton("不同意", (dialog, which) -> {
                    if (listener != null) listener.onUnOKClick();
                    activity.finish();
                })
                .show();
    }
}
