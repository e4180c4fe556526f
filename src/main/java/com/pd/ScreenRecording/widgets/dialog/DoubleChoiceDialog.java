/*
 * Shows a fixed-size two-button choice dialog whose title, content, button labels, bold flag and
 * click listener are set through Builder. build copies the Builder's values straight into fields,
 * onCreateView inflates the layout and fills it from them, and onResume sizes the window. Button
 * clicks are passed to the listener, which has to dismiss the dialog itself.
 */
package com.pd.ScreenRecording.widgets.dialog;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dotools.dtcommon.utils.Utils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseDialogFragment;

public class DoubleChoiceDialog extends BaseDialogFragment {

    private static final String TAG = "DoubleChoiceDialog";

    /**
     * Filled only by Builder.build. A text left unset is null, which the TextView shows as empty.
     */
    private String mTitle;
    private String mContent;
    private String mPositiveText;
    private String mNegativeText;
    private ButtonClickListener mListener;
    /**
     * When true, the positive (right) button is drawn in bold.
     */
    private boolean mPositiveEm;

    public interface ButtonClickListener {
        void onClickPositive(DoubleChoiceDialog dialog);
        void onClickNegative(DoubleChoiceDialog dialog);
    }

    private View mRoot;
    private Button mBtnLeft;
    private Button mBtnRight;
    private TextView mTvContent;
    private TextView mTvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before initData, because initData writes into the views that
        // initViews looks up.
        mRoot = inflater.inflate(R.layout.dialog_double_choice, container, false);
        initViews(mRoot);
        initData();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A copy the system restored has lost its texts and listener, and nothing could close it.
        if (mListener == null) {
            dismiss();
            return;
        }
        // Back presses and outside touches cannot close the dialog, so a button's listener is the
        // only way out.
        setCancelable(false);
        Window dialogWindow = getDialog().getWindow();
        // Sets a fixed 278×240dp size, converted to pixels for the current screen. The transparent
        // window background means only the layout's own background is visible.
        dialogWindow.setLayout(Utils.INSTANCE.dp2px(getActivity(), 278), Utils.INSTANCE.dp2px(getActivity(), 240));
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData() {
        mTvTitle.setText(mTitle);
        mTvContent.setText(mContent);
        // The left button is the negative choice and the right button is the positive choice.
        mBtnLeft.setText(mNegativeText);
        mBtnRight.setText(mPositiveText);
        if (mPositiveEm)
            mBtnRight.setTypeface(Typeface.DEFAULT_BOLD);
        // Clicks only call the listener and never dismiss. Without a listener onResume has
        // already closed the dialog.
        mBtnLeft.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClickNegative(this);
            }
        });
        mBtnRight.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClickPositive(this);
            }
        });

    }

    private void initViews(View root) {
        mTvTitle = root.findViewById(R.id.tv_dcd_title);
        mTvContent = root.findViewById(R.id.tv_dcd_content);
        mBtnLeft = root.findViewById(R.id.btn_dcd_left);
        mBtnRight = root.findViewById(R.id.btn_dcd_right);
    }

    /**
     * Collects the dialog's settings. Every setter returns the same Builder so calls can be
     * chained, and anything not set stays null or false.
     */
    public static class Builder {
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private boolean positiveEm ;
        private ButtonClickListener buttonClickListener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setPositiveEm(boolean bold){
            this.positiveEm = bold;
            return this;
        }

        public Builder setListener(ButtonClickListener listener) {
            this.buttonClickListener = listener;
            return this;
        }

        /**
         * Each call creates a new dialog holding the current values. Without setListener, the
         * dialog dismisses itself as soon as it resumes.
         */
        public DoubleChoiceDialog build() {
            DoubleChoiceDialog doubleChoiceDialog = new DoubleChoiceDialog();
            doubleChoiceDialog.mTitle = title;
            doubleChoiceDialog.mContent = content;
            doubleChoiceDialog.mPositiveText = positiveText;
            doubleChoiceDialog.mNegativeText = negativeText;
            doubleChoiceDialog.mPositiveEm = positiveEm;
            doubleChoiceDialog.mListener = buttonClickListener;
            return doubleChoiceDialog;
        }
    }
}
