/*
 * Builds all three windows once in the constructor and then only adds or removes them through the
 * window manager. One boolean per view records whether it is attached, so show, hide, showMenu,
 * closeMenu and the countdown can be called repeatedly. Clicks on the ball go to one listener, and
 * the menu row is filled by calling setMenu and then buildMenu.
 */
package com.pd.ScreenRecording.widgets.floaButton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.ScreenRecording.widgets.floaButton.floatball.FloatBallCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.FloatMenuCfg;
import com.pd.ScreenRecording.widgets.floaButton.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The float ball over other apps, the row of menu items it opens and the countdown number. Each is
 * its own overlay window.
 */
public class FloatBallManager {

    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    private final WindowManager mWindowManager;
    private final FrameLayout mBallView;
    private final ImageView mIconView;
    private final TextView mTextView;
    private final LinearLayout mMenuView;
    private final TextView mCountView;
    private final WindowManager.LayoutParams mBallParams, mMenuParams, mCountParams;
    private List<MenuItem> mMenuItems = new ArrayList<>();
    private OnFloatBallClickListener mClickListener;
    /**
     * addView of an attached view or removeView of a detached one throws, so every add and remove
     * checks its flag first.
     */
    private boolean mBallShowing, mMenuShowing, mCountShowing;

    public FloatBallManager(Context context, FloatBallCfg ballCfg, FloatMenuCfg menuCfg) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mIconView = new ImageView(context);
        mIconView.setImageDrawable(ballCfg.mIcon);
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(10);
        mBallView = new FrameLayout(context);
        mBallView.addView(mIconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBallView.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The listener is read at click time, so one set later still applies; with none set,
        // clicks do nothing.
        mBallView.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onFloatBallClick();
            }
        });
        // The ball is a square of mSize pixels, with the offsets measured from the corner given by
        // the gravity.
        mBallParams = overlayParams(ballCfg.mSize, ballCfg.mSize, 0);
        mBallParams.gravity = ballCfg.mGravity.mValue;
        mBallParams.y = ballCfg.mOffsetY;

        // The menu opens beside the ball, level with its middle; a touch outside closes it.
        mMenuView = new LinearLayout(context);
        mMenuView.setBackgroundColor(0xCC333333);
        mMenuView.setOnTouchListener((v, event) -> {
            // ACTION_OUTSIDE reaches this view only because its window has
            // FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves the event unconsumed.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                closeMenu();
            }
            return false;
        });
        mMenuParams = overlayParams(menuCfg.mSize, menuCfg.mItemSize, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        mMenuParams.gravity = ballCfg.mGravity.mValue;
        // With RIGHT_TOP, the only gravity the config offers, x counts from the right edge, so the
        // menu sits just left of the ball; a 60 px ball and 40 px items give y = mOffsetY + 10.
        mMenuParams.x = ballCfg.mSize;
        mMenuParams.y = ballCfg.mOffsetY + (ballCfg.mSize - menuCfg.mItemSize) / 2;

        mCountView = new TextView(context);
        mCountView.setTextColor(Color.WHITE);
        mCountView.setTextSize(96);
        mCountView.setShadowLayer(8, 0, 0, Color.BLACK);
        // FLAG_NOT_TOUCHABLE lets touches pass through the number to whatever lies under it.
        mCountParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mCountParams.gravity = Gravity.CENTER;
    }

    /**
     * Layout params of a window drawn over other apps that never takes the keyboard focus.
     */
    public static WindowManager.LayoutParams overlayParams(int width, int height, int flags) {
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE; both need the
        // permission to draw over other apps.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | flags, PixelFormat.TRANSLUCENT);
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        mClickListener = listener;
    }

    public void show() {
        if (!mBallShowing) {
            mWindowManager.addView(mBallView, mBallParams);
            mBallShowing = true;
        }
    }

    public void hide() {
        // The menu goes first so it is never left showing without its ball.
        closeMenu();
        if (mBallShowing) {
            mWindowManager.removeView(mBallView);
            mBallShowing = false;
        }
    }

    public void showMenu() {
        // The menu opens only while the ball is showing.
        if (mBallShowing && !mMenuShowing) {
            mWindowManager.addView(mMenuView, mMenuParams);
            mMenuShowing = true;
        }
    }

    public void closeMenu() {
        if (mMenuShowing) {
            mWindowManager.removeView(mMenuView);
            mMenuShowing = false;
        }
    }

    public void setFloatBallIcon(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
    }

    public void setFloatBallText(String text) {
        mTextView.setText(text);
    }

    public FloatBallManager setMenu(List<MenuItem> items) {
        mMenuItems = items;
        return this;
    }

    /**
     * Puts the views of the items given to setMenu in the menu row, taking them from a menu built
     * before (an item may be in several menus).
     */
    public void buildMenu() {
        // Clearing first lets buildMenu run again without duplicating views.
        mMenuView.removeAllViews();
        for (MenuItem item : mMenuItems) {
            View view = item.getView();
            // A view can have only one parent, so addView would throw while the item's view is
            // still in another group.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Zero width with weight 1 splits the row evenly among the items, each at full row
            // height.
            mMenuView.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * Shows count, count - 1 ... 1 in the middle of the screen, a second each, then removes the
     * number and calls the listener. A count of 0 or less calls it at once.
     */
    public void startCountDown(int count, CountDownAnimation.CountDownListener listener) {
        // Nothing is added for a count of 0 or less, since that countdown ends at once.
        if (count > 0 && !mCountShowing) {
            mWindowManager.addView(mCountView, mCountParams);
            mCountShowing = true;
        }
        new CountDownAnimation(mCountView, count, animation -> {
            // The flag covers that immediate end, where no window was added to remove.
            if (mCountShowing) {
                mWindowManager.removeView(mCountView);
                mCountShowing = false;
            }
            // The caller hears the end only after the number has left the screen.
            listener.onCountDownEnd(animation);
        }).start();
    }
}
