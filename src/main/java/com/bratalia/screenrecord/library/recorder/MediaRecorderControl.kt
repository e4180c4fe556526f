/*
 * Implements RecordBack with MediaRecorder. setData configures and prepares the recorder and
 * points a virtual display at its input surface. startRecord, pauseRecord, resumeRecord and
 * stopRecord then drive the recorder, while a main-thread handler ticks the elapsed-time callback.
 * Failures are posted to onError on the main looper, not thrown. The status reads READY between a
 * successful setData and startRecord; otherwise it is the last state set by these calls. release
 * frees the display, the recorder and the file descriptor and resets the timer and the state.
 */
package com.bratalia.screenrecord.library.recorder

import android.content.Context
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.bratalia.screenrecord.library.RecordUtils
import com.bratalia.screenrecord.library.recorder.RecordBack.RecordStatusCallbacks
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Records through MediaRecorder fed by a virtual display of the projection. Pause and resume need
 * API 24. Reports through the same callbacks, with the same "mm:ss" timer, as
 * MediaCodecRecorderControl; maxFileSize is not used.
 */
class MediaRecorderControl : RecordBack {
    /**
     * Elapsed time shown by the timer. It is kept across pause and resume and set back to zero
     * only by release.
     */
    private var second = 0
    private var minute = 0
    /**
     * True from a successful setData until startRecord, stopRecord or release; meanwhile
     * getRecordStatus reports READY.
     */
    private var mIsReady = false
    private var mState = ScreenRecorderManage.RecordingState.STOPPED
    private var mFilePath: String? = null
    private var mUri: Uri? = null
    private var mFileDescriptor: ParcelFileDescriptor? = null
    private var mMediaRecorder: MediaRecorder? = null
    private var mVirtualDisplay: VirtualDisplay? = null
    private var mCallbacks: RecordStatusCallbacks? = null
    private var mContext: Context? = null
    /**
     * Bound to the main looper, so timer ticks and posted error callbacks run on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /** Ticks once a second while recording, e.g. 3 min 7 s gives "03:07". */
    private val mRunnable: Runnable = object : Runnable {
        override fun run() {
            // Example: at 00:59 the next tick makes second 60, which rolls over to minute 1 and
            // second 0, shown as "01:00".
            if (++second > 59) {
                minute++
                second = 0
            }
            mCallbacks?.onRecordTime(String.format("%02d:%02d", minute, second))
            mHandler.postDelayed(this, 1000)
        }
    }

    override fun setData(
        context: Context,
        maxFileSize: Long,
        mediaProjection: MediaProjection,
        videoEncodeConfig: ConfigVideoEncode,
        audioEncodeConfig: ConfigAudioEncode?,
        callbacks: RecordStatusCallbacks,
    ): Boolean {
        mCallbacks = callbacks
        mContext = context.applicationContext
        try {
            // Named like MediaCodecRecorderControl's files: the start time to the second.
            val name = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(Calendar.getInstance().time) + ".mp4"
            mFilePath = RecordUtils.SCREEN_RECORD_PATH + name
            // From API 31 MediaRecorder takes a Context; before that, the no-argument constructor
            // is used.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            mMediaRecorder = recorder
            // MediaRecorder requires its sources to be set before setOutputFormat and its encoders
            // after it, which fixes the order of the calls below.
            if (audioEncodeConfig != null) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            // From Q on the file is created through MediaStore under Movies, the same place as mFilePath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mUri = RecordUtils.getOutputUri(context, true, name)
                mFileDescriptor = context.contentResolver.openFileDescriptor(mUri!!, "rw")
                recorder.setOutputFile(mFileDescriptor!!.fileDescriptor)
            } else {
                recorder.setOutputFile(mFilePath)
            }
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setVideoSize(videoEncodeConfig.width, videoEncodeConfig.height)
            recorder.setVideoFrameRate(videoEncodeConfig.framerate)
            recorder.setVideoEncodingBitRate(videoEncodeConfig.bitrate)
            if (audioEncodeConfig != null) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setAudioSamplingRate(audioEncodeConfig.sampleRate)
                recorder.setAudioChannels(audioEncodeConfig.channelCount)
                recorder.setAudioEncodingBitRate(audioEncodeConfig.bitRate)
            }
            // recorder.surface exists only after prepare, so the virtual display is created after
            // this call.
            recorder.prepare()
            mVirtualDisplay = mediaProjection.createVirtualDisplay(
                "MediaRecorderControl", videoEncodeConfig.width, videoEncodeConfig.height,
                context.resources.displayMetrics.densityDpi, videoEncodeConfig.virtualDisplayFlag,
                recorder.surface, null, null
            )
            mIsReady = true
            callbacks.onReady()
            return true
        } catch (e: Exception) {
            // A failed setup deletes any output entry or file already made under this name.
            deleteOutput()
            // Posted rather than called directly, so the error reaches the callbacks on the main
            // thread after setData has returned false.
            mHandler.post { mCallbacks?.onError(e) }
            return false
        }
    }

    override fun getFilePath(): String? {
        return mFilePath
    }

    override fun startRecord() {
        try {
            mIsReady = false
            mMediaRecorder!!.start()
            mState = ScreenRecorderManage.RecordingState.RECORDING
            // The first tick comes one second after the start, so the timer then shows "00:01".
            mHandler.postDelayed(mRunnable, 1000)
            mCallbacks!!.onRecordStart()
        } catch (e: Exception) {
            mHandler.post { mCallbacks?.onError(e) }
        }
    }

    override fun pauseRecord() {
        try {
            mMediaRecorder!!.pause()
            // Removing the pending tick freezes the timer at its current value until resumeRecord
            // posts it again.
            mHandler.removeCallbacks(mRunnable)
            mState = ScreenRecorderManage.RecordingState.PAUSED
            mCallbacks!!.onRecordPause()
        } catch (e: Exception) {
            mHandler.post { mCallbacks?.onError(e) }
        }
    }

    override fun resumeRecord() {
        try {
            mMediaRecorder!!.resume()
            mHandler.postDelayed(mRunnable, 1000)
            mState = ScreenRecorderManage.RecordingState.RECORDING
            mCallbacks!!.onRecordResume()
        } catch (e: Exception) {
            mHandler.post { mCallbacks?.onError(e) }
        }
    }

    override fun stopRecord() {
        var stopped = false
        try {
            mIsReady = false
            mHandler.removeCallbacks(mRunnable)
            mState = ScreenRecorderManage.RecordingState.STOPPED
            mMediaRecorder!!.stop()
            stopped = true
            // Reported only after the recorder has stopped. mUri is the MediaStore entry from API
            // 29 on and null before that.
            mCallbacks!!.onRecordStop(mFilePath, mUri)
        } catch (e: Exception) {
            // A stop with no data received throws and leaves an unplayable file behind.
            if (!stopped) deleteOutput()
            mHandler.post { mCallbacks?.onError(e) }
        }
    }

    private fun deleteOutput() {
        try {
            // With a MediaStore entry, deletes through the content resolver; otherwise deletes the
            // plain file at mFilePath, if there is one.
            mUri?.let { mContext!!.contentResolver.delete(it, null, null) } ?: mFilePath?.let { File(it).delete() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getRecordStatus(): ScreenRecorderManage.RecordingState {
        // Example: after setData the state field is still STOPPED, but mIsReady makes this return
        // READY.
        return if (mIsReady) ScreenRecorderManage.RecordingState.READY else mState
    }

    /** Frees the recorder and the display; the projection is the caller's to stop. */
    override fun release() {
        second = 0
        minute = 0
        mIsReady = false
        mState = ScreenRecorderManage.RecordingState.STOPPED
        // Drops pending timer ticks and any error posts still queued on the handler.
        mHandler.removeCallbacksAndMessages(null)
        mVirtualDisplay?.release()
        mVirtualDisplay = null
        mMediaRecorder?.release()
        mMediaRecorder = null
        mFileDescriptor?.close()
        mFileDescriptor = null
        // A later stop then has no file of its own to drop.
        mFilePath = null
        mUri = null
    }
}
