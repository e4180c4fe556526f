/*
 * Counts down on a text view by reposting itself once a second to the main looper.
 */
package com.pd.ScreenRecording.widgets.floaButton;

import android.os.Handler;
import android.os.Looper;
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

    /**
     * Each call shows the number, starts a one-second shrink, decrements and reposts; startCount 3
     * shows 3, 2, 1 and ends on the fourth call, about three seconds in.
     */
    public void start() {
        if (mCount <= 0) {
            mListener.onCountDownEnd(this);
            return;
        }
        mTextView.setText(String.valueOf(mCount));
        // Scale is reset because the previous number left the view shrunk to 0.3.
        mTextView.setScaleX(1f);
        mTextView.setScaleY(1f);
        mTextView.animate().scaleX(0.3f).scaleY(0.3f).setDuration(1000).start();
        mCount--;
        mHandler.postDelayed(this::start, 1000);
    }
}
