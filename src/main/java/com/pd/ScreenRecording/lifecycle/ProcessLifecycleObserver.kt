/*
 * Observes process-level lifecycle events, logs each one, and stores the time of the last onStop
 * in lastTime. The first onStart is treated as the app launch and skipped; each later onStart,
 * after the app has been in the background, calls check(). BaseApp sets limitName and keeps
 * nowShowActivityName updated with the current activity.
 */
package com.pd.ScreenRecording.lifecycle

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pd.ScreenRecording.base.BaseApp

class ProcessLifecycleObserver(val application: BaseApp) : DefaultLifecycleObserver {
    var limitName = arrayOf( "SplashActivity")
    private var isOnCreate = true
    private var limitTime = 1
    private var lastTime: Long = 0
    var nowShowActivityName: String? = null
    override fun onCreate(owner: LifecycleOwner) {
        Log.e("AppObserver", "onCreate")
    }

    override fun onStart(owner: LifecycleOwner) {
        // ProcessLifecycleOwner sends onStart when the first activity starts, so isOnCreate keeps
        // the launch itself from counting as a return to the foreground.
        if (isOnCreate) {
            isOnCreate = false
        } else {
            check()
        }
        Log.e("AppObserver", "onStart")
    }

    override fun onResume(owner: LifecycleOwner) {
        Log.e("AppObserver", "onResume")
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.e("AppObserver", "onPause")
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.e("AppObserver", "onStop")
        // Holds the time in milliseconds when the process last went to the background.
        lastTime = System.currentTimeMillis()
    }

    private fun check() {
    }
}
