/*
 * Plays a shrinking preview of a screenshot bitmap. It reports onStartShot, then adds a
 * full-screen overlay ImageView that shows the bitmap and animates it to half size and full
 * transparency over DURATION ms. When the animation ends, the view is removed and
 * onFinishShot(true) follows. If the window cannot be added, onFinishShot(false) follows at once
 * and nothing is shown.
 */
package com.bratalia.screenrecord.library.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.view.WindowManager
import android.widget.ImageView

/**
 * Shows a taken screenshot over the screen and shrinks it away, in an overlay window. Without the
 * overlay permission no animation shows and the listener hears a failure.
 */
class AnimationScreenShot(private val mContext: Context) {

    interface OnScreenShotListener {
        fun onStartShot()
        fun onFinishShot(isSuccess: Boolean)
    }

    /** statusBarVisible and navBarVisible say whether the bars are in the shot; the animation is the same. */
    fun takeScreenshot(
        bitmap: Bitmap,
        listener: OnScreenShotListener,
        statusBarVisible: Boolean,
        navBarVisible: Boolean,
    ) {
        listener.onStartShot()
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = ImageView(mContext)
        view.setImageBitmap(bitmap)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        try {
            windowManager.addView(view, params)
        } catch (e: Exception) {
            listener.onFinishShot(false)
            return
        }
        // The view scales about its centre, which is its default pivot.
        view.animate().scaleX(0.5f).scaleY(0.5f).alpha(0f).setDuration(DURATION).withEndAction {
            windowManager.removeView(view)
            listener.onFinishShot(true)
        }.start()
    }

    companion object {
        private const val DURATION = 500L
    }
}
