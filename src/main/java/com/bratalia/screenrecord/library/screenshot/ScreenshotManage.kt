/*
 * Captures one still image of the device screen through a MediaProjection and saves it as a PNG. A
 * single shared ScreenshotManage comes from getInstance, and init must be called first to supply
 * the Context and listener. startScreenShot then measures the display, prepares the output target,
 * and mirrors the screen into an ImageReader through a virtual display. After a short delay a
 * frame is acquired and handed to SaveTask. SaveTask builds a Bitmap on a pool thread, shows it
 * through AnimationScreenShot, and writes it to the opened content stream, or else to the file at
 * mPath, then reports through OnShotListener. The isRun flag ignores new requests until the
 * current shot ends.
 */
package com.bratalia.screenrecord.library.screenshot

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.WindowManager
import com.bratalia.screenrecord.library.MyThreadPoolManager
import com.bratalia.screenrecord.library.RecordUtils
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.lang.ref.SoftReference
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * 截屏
 */
class ScreenshotManage private constructor() {
    private var mMediaProjection: MediaProjection? = null

    private var mImageReader: ImageReader? = null

    private var mVirtualDisplay: VirtualDisplay? = null
    private val mHandler: Handler = Handler()
    private var mWidth = 0
    private var mHeight = 0
    /**
     * Held softly so the manager does not itself keep the Context alive; every use dereferences it
     * with !!, so init must have run and the Context must still be reachable.
     */
    private var mRefContext: SoftReference<Context>? = null
    internal var mOnShotListener: OnShotListener? = null
    private var mPath: String? = null
    /**
     * Set only on Android Q and above; both mPath and mUri are passed to onSaveFinish, so on older
     * versions the Uri reported is whatever this field still holds.
     */
    private var mUri: Uri? = null

    /**
     * onScreenshotError fires when the output cannot be opened, no frame arrives, or the preview
     * fails; onScreenshotFinish fires when the preview animation ends; onSaveFinish fires after
     * the background write, with its result.
     */
    interface OnShotListener {
        fun onSaveFinish(result: Boolean, path: String?, uri: Uri?)
        fun onScreenshotError()
        fun onScreenshotFinish()
    }

    fun init(context: Context, shotListener: OnShotListener) {
        mOnShotListener = shotListener
        mRefContext = SoftReference<Context>(context)
    }

    private fun initImageReader() {
        // A capacity of one image means the reader holds a single frame at a time, sized to the
        // full display in pixels.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 1)
    }

    private fun virtualDisplay() {
        // Mirrors the screen at the system density onto the reader's surface; mMediaProjection and
        // mImageReader must already be set, which startScreenShot and initImageReader do in that
        // order.
        mVirtualDisplay = mMediaProjection!!.createVirtualDisplay("pdoScreenshotDisplay",
            mWidth, mHeight, Resources.getSystem().displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mImageReader!!.surface, null, null)

    }

    companion object {
        /**
         * The getter creates the instance lazily with double-checked locking on the class object,
         * and the volatile field lets other threads see the created instance.
         */
        @Volatile
        private var sManager: ScreenshotManage? = null
            get() {
                if (field == null) {
                    synchronized(ScreenshotManage::class.java) {
                        if (field == null) {
                            field = ScreenshotManage()
                        }
                    }
                }
                return field
            }

        fun getInstance(): ScreenshotManage {
            return sManager!!
        }
    }

    private var saveOutputStream: OutputStream? = null
    fun startScreenShot(mediaProjection: MediaProjection) {
        // Calls made while a shot is in progress are dropped without any callback.
        if (!isRun) {
            isRun = true
            val windowManager = mRefContext!!.get()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            // getRealMetrics gives the whole physical display size rather than the app window, so
            // the capture covers the full screen.
            display.getRealMetrics(metrics)
            mWidth = metrics.widthPixels
            mHeight = metrics.heightPixels
            mMediaProjection = mediaProjection
            val name = getName()
            // The name follows the pattern yyyy.MM.dd.HH.mm.ss.png and is also used for the
            // content Uri below.
            mPath = RecordUtils.SCREEN_IMG_PATH + name
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mUri = RecordUtils.getOutputUri(mRefContext!!.get()!!, false, name)
                // A null Uri means no entry could be created, so isRun is cleared before reporting
                // to let a later call retry.
                if (mUri == null) {
                    isRun = false
                    mOnShotListener?.onScreenshotError()
                    return
                }
                // The resolver throws when the store cannot open the file; that is handled as no stream.
                saveOutputStream = try {
                    mRefContext!!.get()!!.contentResolver.openOutputStream(mUri!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                if (saveOutputStream == null) {
                    isRun = false
                    mOnShotListener!!.onScreenshotError()
                    return
                }
            }
            init()
        }
    }

    private var isRun = false

    private fun init() {
        initImageReader()
        virtualDisplay()
        // The 250 ms delay lets the virtual display render a frame into the reader before one is
        // acquired. isRun is cleared when that attempt finds no frame, otherwise once SaveTask has
        // saved it, since SaveTask uses the reader, display, stream and path of this shot.
        mHandler.postDelayed(Runnable {
            val img = getImg()
            if (img == null) {
                mImageReader?.close()
                mVirtualDisplay?.release()
                mVirtualDisplay = null
                mOnShotListener?.onScreenshotError()
                isRun = false
            } else {
                SaveTask().executeOnExecutor(MyThreadPoolManager.getInstance().getExecutor(), img)
            }
        }, 250)
    }

    private var count = 0
    /**
     * Retries by recursion while the reader yields null, raising the shared count up to 3; once
     * count reaches 3 the result is null, and count is reset to 0 on every exit so the next shot
     * starts fresh.
     */
    private fun getImg(): Image? {
        val image = mImageReader!!.acquireNextImage()
        if (image == null) {
            if (count < 3) {
                count++
                return getImg()
            }
        }
        if (count >= 3) {
            count = 0
            return null
        }
        count = 0
        return image
    }

    private inner class SaveTask : AsyncTask<Image, Bitmap, Boolean>() {

        /**
         * Runs on the main thread with the bitmap published from doInBackground; a preview failure
         * is reported as an error but does not change the save result.
         */
        override fun onProgressUpdate(vararg values: Bitmap) {
            super.onProgressUpdate(*values)
            try {
                AnimationScreenShot(mRefContext!!.get()!!)
                    .takeScreenshot(values[0], object : AnimationScreenShot.OnScreenShotListener {
                        override fun onStartShot() {
                        }

                        override fun onFinishShot(isSuccess: Boolean) {
                            mOnShotListener?.onScreenshotFinish()
                        }

                    }, true, true)
            } catch (e: Exception) {
                e.printStackTrace()
                mOnShotListener?.onScreenshotError()
            }
        }

        override fun doInBackground(vararg images: Image): Boolean {
            var result = false
            try {
                if (images.isEmpty()) {
                    return false
                }
                val image = images[0]
                val width = image.width //图宽
                val height = image.height //图高
                val planes = image.planes
                val buffer = planes[0].buffer
                //每个像素的间距
                val pixelStride = planes[0].pixelStride
                //每行的间距
                val rowStride = planes[0].rowStride
                // Example: width 1080, pixelStride 4, rowStride 4352 gives rowPadding 4352 − 4320
                // = 32 bytes. The padded bitmap is then 1080 + 32/4 = 1088 pixels wide, so each
                // bitmap row matches a buffer row for copyPixelsFromBuffer. The createBitmap call
                // below crops it back to 1080.
                val rowPadding = rowStride - pixelStride * width
                // 创建位图
                val paddedBitmap = Bitmap.createBitmap(
                    width + rowPadding / pixelStride,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                paddedBitmap.copyPixelsFromBuffer(buffer)
                //裁剪多余padding部分
                val bitmap = Bitmap.createBitmap(paddedBitmap, 0, 0, width, height)
                //关闭流
                image.close()
                // The image and reader are no longer needed once their pixels are copied into the
                // Bitmap.
                mImageReader?.close()

                // Hands the bitmap to onProgressUpdate on the main thread while writing continues
                // here.
                publishProgress(bitmap)

                if (mVirtualDisplay != null) {
                    mVirtualDisplay!!.release()
                    mVirtualDisplay = null
                }

                if (saveOutputStream != null) {
                    // PNG is lossless, so compress ignores the quality value of 90.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, saveOutputStream!!)
                    saveOutputStream!!.flush()
                    saveOutputStream!!.close()
                } else {
                    if (mPath != null) {
                        val os = FileOutputStream(File(mPath!!))
                        //压缩图片  如果要保存图片的话   这里的stream就是file的那个输出流
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, os)//将其压缩到流中
                        os.flush()
                        os.close()
                    }
                }
                result = true
            } catch (e: Exception) {
                // On any failure the display is still released and result stays false.
                if (mVirtualDisplay != null) {
                    mVirtualDisplay!!.release()
                    mVirtualDisplay = null
                }
                e.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            // Clears isRun after both success and failure, so the next startScreenShot is accepted
            // only after this runs.
            isRun = false
            mOnShotListener?.onSaveFinish(result, mPath, mUri)
        }
    }

    private fun getName(): String {
        // Names have one-second resolution, so two shots within the same second get the same name.
        val sdf = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
        val time = sdf.format(Calendar.getInstance().time)
        return time + ".png"
    }
}
