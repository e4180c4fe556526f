package com.pd.ScreenRecording.widgets.floaButton;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * Shows startCount, startCount - 1 ... 1 in the text view, one number a second with a shrinking
 * animation, then tells the listener.
 */
public class CountDownAnimation {

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TextView mTextView;
    private final CountDownListener mListener;
    private int mCount;

    public CountDownAnimation(TextView textView, int startCount, CountDownListener listener) {
        mTextView = textView;
        mCount = startCount;
        mListener = listener;
    }

    public void start() {
        if (mCount <= 0) {
            mListener.onCountDownEnd(this);
            return;
        }
        mTextView.setText(String.valueOf(mCount));
        ScaleAnimation animation = new ScaleAnimation(1f, 0.3f, 1f, 0.3f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        mTextView.startAnimation(animation);
        mCount--;
        mHandler.postDelayed(this::start, 1000);
    }
}
