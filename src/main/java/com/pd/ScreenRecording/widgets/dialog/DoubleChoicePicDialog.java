/*
 * Shows a two-button choice dialog in a taller 278×351dp window. It is inflated from its own
 * picture layout but looks up the same view ids as the plain choice dialog. Builder.build copies
 * the texts, bold flag and listener into fields, onCreateView fills the views from them, and
 * onResume fixes the window size and makes the dialog non-cancelable. The buttons only report
 * clicks to the listener, so the listener must dismiss the dialog.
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

import com.dotools.dtcommon.utils.DisplayUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseDialogFragment;

public class DoubleChoicePicDialog extends BaseDialogFragment {

    private static final String TAG = "DoubleChoicePicDialog";

    /**
     * Set only by Builder.build and kept in fields, not in the arguments, so a fragment the system
     * recreates has them all null. A null text shows as empty.
     */
    private String mTitle;
    private String mContent;
    private String mPositiveText;
    private String mNegativeText;
    private ButtonClickListener mListener;
    private boolean mPositiveEm;

    public interface ButtonClickListener {
        void onClickPositive(DoubleChoicePicDialog dialog);
        void onClickNegative(DoubleChoicePicDialog dialog);
    }

    private View mRoot;
    private Button mBtnLeft;
    private Button mBtnRight;
    private TextView mTvContent;
    private TextView mTvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs first because initData writes into the views it finds.
        mRoot = inflater.inflate(R.layout.dialog_double_choice_pic, container, false);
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
        // Back presses and outside touches no longer close the dialog; only code, such as the
        // listener, can dismiss it.
        setCancelable(false);
        Window dialogWindow = getDialog().getWindow();
        // Height is 351dp. The transparent window background means only the layout's own
        // background shows.
        dialogWindow.setLayout(DisplayUtils.INSTANCE.dp2px(getActivity(), 278), DisplayUtils.INSTANCE.dp2px(getActivity(), 351));
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData() {
        mTvTitle.setText(mTitle);
        mTvContent.setText(mContent);
        mBtnLeft.setText(mNegativeText);
        mBtnRight.setText(mPositiveText);
        // The positive button is shown in bold only when setPositiveEm(true) was called.
        if (mPositiveEm)
            mBtnRight.setTypeface(Typeface.DEFAULT_BOLD);
        // Left is the negative choice and right is the positive choice. With no listener set, a
        // click does nothing.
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
     * Setters can be chained, and values left unset stay null or false.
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
         * Creates a fresh dialog from the Builder's current values on each call.
         */
        public DoubleChoicePicDialog build() {
            DoubleChoicePicDialog doubleChoiceDialog = new DoubleChoicePicDialog();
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
