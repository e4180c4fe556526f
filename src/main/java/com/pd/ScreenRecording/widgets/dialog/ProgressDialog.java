/*
 * Shows a non-cancelable 278×240dp dialog with a title, a progress bar and, when a cancel listener
 * is given, a close icon. newInstance puts the title in the arguments Bundle and the listener in a
 * field. onCreateView then looks up the views and sets the title, after which setProgress updates
 * the bar.
 */
package com.pd.ScreenRecording.widgets.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dotools.dtcommon.utils.DisplayUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseDialogFragment;

public class ProgressDialog extends BaseDialogFragment {

    private static final String TAG = "ProgressDialog";
    private static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";

    private View mRoot;
    private ProgressBar mProgressBar;
    private TextView mTvTitle;
    private ImageView mIvClose;
    /**
     * Kept in a field, unlike the title, so a fragment the system recreates lacks it and hides the
     * close icon.
     */
    private CancelListener mListener;

    public interface CancelListener {
        void onCancel(ProgressDialog progressDialog);
    }

    public static ProgressDialog newInstance(String title, CancelListener listener) {
        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, title);

        ProgressDialog dialog = new ProgressDialog();
        dialog.mListener = listener;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.dialog_progress, container, false);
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
        // Back presses and outside touches cannot close the dialog; closing is left to the
        // listener or the caller.
        setCancelable(false);
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setLayout(DisplayUtils.INSTANCE.dp2px(getActivity(), 278), DisplayUtils.INSTANCE.dp2px(getActivity(), 240));
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initData() {
        Bundle bundle = getArguments();
        // Relies on the arguments set by newInstance.
        mTvTitle.setText(bundle.getString(KEY_DIALOG_TITLE));
    }

    private void initViews(View root) {
        mProgressBar = root.findViewById(R.id.pb_dp);
        mTvTitle = root.findViewById(R.id.tv_dp_title);
        mIvClose = root.findViewById(R.id.iv_dp_close);

        // The close icon is shown only when a listener exists, so a user can tap it only when
        // mListener is set. The dialog does not dismiss itself on cancel.
        if (mListener == null) {
            mIvClose.setVisibility(View.GONE);
        } else {
            mIvClose.setVisibility(View.VISIBLE);
        }
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCancel(ProgressDialog.this);
            }
        });
    }

    /**
     * Does nothing until onCreateView has found the bar. On API 24 and later, the change is
     * animated.
     */
    public void setProgress(int progress) {
        if (mProgressBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mProgressBar.setProgress(progress, true);
            } else {
                mProgressBar.setProgress(progress);
            }
        }
    }
}
