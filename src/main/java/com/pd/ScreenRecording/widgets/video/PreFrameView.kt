/*
 * Draws a horizontal strip of square video thumbnails. The path is set with setVideo. Each change
 * of the view's width starts a background task that reads the video's duration, splits it into as
 * many frames as fit across the width, and scales each frame to the configured height. When the
 * task finishes on the UI thread, returnBitmaps stores the frames, requests a redraw so onDraw
 * lays them out left to right, and notifies the optional listener.
 */
package com.pd.ScreenRecording.widgets.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.View
import com.pd.ScreenRecording.R

class PreFrameView : View {
    /**
     * Keys are frame indices 0..n-1; a frame that fails to load leaves its key missing.
     */
    private var mBitmapList: LongSparseArray<Bitmap?>? = null
    private var mVideoPath: String? = null
    private var listener: OnThumbnailLoadingComplete? = null

    /**
     * Used both as the view height and as every thumbnail's width, which makes each thumbnail
     * square.
     */
    private var mHeightView = 0
    private var viewWidth = 0
    private var task: GetBitmapTask? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        mHeightView = context.resources.getDimensionPixelOffset(R.dimen.frames_video_height)
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        setMeasuredDimension(
            resolveSizeAndState(
                paddingLeft
                        + paddingRight
                        + suggestedMinimumWidth, widthMeasureSpec,
                1
            ),
            resolveSizeAndState(
                paddingBottom + paddingTop + mHeightView, heightMeasureSpec,
                1
            )
        )
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width changes reload, because the thumbnail count depends on width. Each such
        // change starts a new task.
        if (w != oldw) {
            this.viewWidth = w
            task = GetBitmapTask()
            task!!.execute()
        }
    }

    fun setOnThumbnailLoadingComplete(listener: OnThumbnailLoadingComplete) {
        this.listener = listener
    }

    /**
     * Reached through onPostExecute, so it runs on the UI thread.
     */
    private fun returnBitmaps(thumbnailList: LongSparseArray<Bitmap?>) {
        mBitmapList = thumbnailList
        invalidate()
        if (listener != null) {
            listener!!.onComplete()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mBitmapList != null) {
            canvas.save()
            var start = 0
            val size = mBitmapList!!.size()
            for (i in 0 until size) {
                // A missing key gives null and is skipped, and later frames shift left to close
                // the gap.
                val bitmap = mBitmapList!![i.toLong()]
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, start.toFloat(), 0f, null)
                    start += bitmap.width
                }
            }
        }
    }

    fun setVideo(path: String) {
        // Only stores the path. It is read when the next task runs, so setting it after layout
        // does not reload by itself.
        mVideoPath = path
    }

    private inner class GetBitmapTask :
        AsyncTask<Void?, Void?, LongSparseArray<Bitmap?>>() {
        override fun doInBackground(vararg params: Void?): LongSparseArray<Bitmap?> {
            val list: LongSparseArray<Bitmap?> =
                LongSparseArray<Bitmap?>()
            //获取视频文件的信息
            val retriever =
                MediaMetadataRetriever()
            try {
                retriever.setDataSource(mVideoPath)
                val duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // The duration metadata is in milliseconds. Multiplying by 1000 gives the
                // microseconds that getFrameAtTime expects.
                val totalDuration = duration!!.toInt().toLong() * 1000
                val width = mHeightView
                val height = mHeightView
                // Example: viewWidth 1000 and mHeightView 120 give 8.33, which rounds up to 9
                // thumbnails, the last partly clipped. A 10 s video then gives frameTime =
                // 10,000,000 / 9 = 1,111,111 µs.
                val num = Math.ceil((viewWidth.toFloat() / width).toDouble())
                    .toInt()
                val frameTime = totalDuration / num
                for (i in 0 until num) {
                    try {
                        var bitmap: Bitmap?
                        if (i == 0) {
                            bitmap = retriever.frameAtTime
                        } else {
                            bitmap = retriever.getFrameAtTime(
                                i * frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                            )
                        }
                        // 生成图像，以固定的高度宽度
                        bitmap = Bitmap.createScaledBitmap(
                            bitmap!!, width,
                            height, false
                        )
                        list.put(i.toLong(), bitmap)
                    } catch (e: Exception) {
                        // A failure on one frame skips only that index.
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                // A failure in setDataSource or in reading the duration returns an empty or
                // partial list.
                e.printStackTrace()
            } finally {
                // Runs on every path, including after exceptions.
                retriever.release()
            }
            return list
        }

        override fun onPostExecute(result: LongSparseArray<Bitmap?>) {
            super.onPostExecute(result)
            returnBitmaps(result)
        }
    }

    interface OnThumbnailLoadingComplete {
        /**
         * Called after the bitmaps are stored and a redraw has been requested.
         */
        fun onComplete()
    }
}
