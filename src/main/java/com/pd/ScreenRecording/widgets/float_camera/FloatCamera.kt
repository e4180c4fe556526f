/*
 * Keeps one overlay surface built by init from the application context. Before init, show and hide
 * return at once. Attaching the window creates the surface, whose callbacks open the front camera
 * into it and later stop and release it.
 */
package com.pd.ScreenRecording.widgets.float_camera

import android.content.Context
import android.hardware.Camera
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import com.pd.ScreenRecording.widgets.floaButton.FloatBallManager

/**
 * A small window over other apps with the front camera's preview. The camera is open only while
 * the window's surface exists, so hide() releases it.
 */
@Suppress("DEPRECATION")
object FloatCamera {
    private var windowManager: WindowManager? = null
    private var view: SurfaceView? = null
    private var params: WindowManager.LayoutParams? = null
    private var camera: Camera? = null
    private var showing = false

    fun init(context: Context) {
        // Repeated init calls keep the first window and its settings.
        if (view != null) return
        // The application context outlives activities, so this object holds no activity.
        val app = context.applicationContext
        val density = app.resources.displayMetrics.density
        windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // 90 by 120 dp turned to pixels (270 by 360 at density 3), placed 16 dp from the start
        // edge and 80 dp from the top.
        params = FloatBallManager.overlayParams((90 * density).toInt(), (120 * density).toInt(), 0).apply {
            gravity = Gravity.TOP or Gravity.START
            x = (16 * density).toInt()
            y = (80 * density).toInt()
        }
        view = SurfaceView(app).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) = openCamera(holder)
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceDestroyed(holder: SurfaceHolder) = releaseCamera()
            })
        }
    }

    fun show() {
        val v = view ?: return
        if (!showing) {
            windowManager!!.addView(v, params)
            showing = true
        }
    }

    fun hide() {
        val v = view ?: return
        if (showing) {
            windowManager!!.removeView(v)
            showing = false
        }
        // releaseCamera does nothing once camera is null, so both this call and surfaceDestroyed
        // may run.
        releaseCamera()
    }

    private fun openCamera(holder: SurfaceHolder) {
        val info = Camera.CameraInfo()
        // firstOrNull stops at the first front camera, leaving info filled with its data for the
        // orientation below; with no front camera the surface stays empty.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: return
        camera = Camera.open(id).apply {
            // The app runs in portrait; the front preview is mirrored, hence the reversed angle.
            setDisplayOrientation((360 - info.orientation) % 360)
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    private fun releaseCamera() {
        camera?.let {
            it.stopPreview()
            it.release()
        }
        camera = null
    }
}
