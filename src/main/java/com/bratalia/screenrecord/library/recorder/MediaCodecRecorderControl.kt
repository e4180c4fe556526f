/*
 * Runs one screen recording, optionally split into size-capped segments, and reports progress
 * through RecordStatusCallbacks. setData builds and prepares a MediaMuxerWrapper with a screen
 * encoder and an optional audio encoder but leaves it unstarted. startRecord starts the muxer and
 * a main-looper timer, pauseRecord and resumeRecord hold and restart both, stopRecord ends the
 * muxer, and release clears the counters and pending posts. The muxer, the ready flag and the
 * minute and second counters are shared by these calls, and getRecordStatus derives its answer
 * from them.
 */
package com.bratalia.screenrecord.library.recorder

import android.content.Context
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import com.bratalia.screenrecord.library.RecordUtils
import com.bratalia.screenrecord.library.recorder.RecordBack.RecordStatusCallbacks
import com.bratalia.screenrecord.library.media.MediaAudioEncoder
import com.bratalia.screenrecord.library.media.MediaEncoder
import com.bratalia.screenrecord.library.media.MediaMuxerWrapper
import com.bratalia.screenrecord.library.media.MediaScreenEncoder
import java.text.SimpleDateFormat
import java.util.Calendar

class MediaCodecRecorderControl : RecordBack {
    /**
     * Numbers segment file names; it advances only when maxFileSize is positive and is reset by
     * release.
     */
    private var nameCount = 0
    /**
     * Running total of lengths the muxer reports for the current segment; reset to 0 whenever a
     * segment is closed.
     */
    private var fileSize = 0L
    private var maxFileSize = 0L
    /**
     * Elapsed time shown to callbacks; advanced only by mRunnable and reset by release.
     */
    private var second = 0
    private var minute = 0
    private var mIsReady = false // Whether it is ready to record

    private var mFilePath: String? = null
    private var mMuxer: MediaMuxerWrapper? = null
    private var mMediaProjection: MediaProjection? = null
    private var mCallbacks: RecordStatusCallbacks? = null
    private val mHandler = Handler(Looper.getMainLooper())
    private var mRunnable: Runnable? = null
    override fun setData(
        context: Context,
        maxFileSize: Long,
        mediaProjection: MediaProjection,
        videoEncodeConfig: ConfigVideoEncode,
        audioEncodeConfig: ConfigAudioEncode?,
        callbacks: RecordStatusCallbacks,
    ): Boolean {
        try {
            if (mRunnable == null) {
                // Built once and reused by later setData calls. Each run adds one second and
                // reposts itself after 990 ms, e.g. 03:59 becomes 04:00; minutes past 99 print as
                // three digits.
                mRunnable = Runnable {
                    if (second >= 59) {
                        minute++
                        second = 0
                    } else {
                        second++
                    }
                    var timeText = ""
                    timeText += if (minute < 10) "0$minute:" else minute.toString() + ":"
                    timeText += if (second < 10) "0$second" else second.toString()
                    mCallbacks?.onRecordTime(timeText)
                    mHandler.postDelayed(mRunnable!!, 990)
                }
            }
            mCallbacks = callbacks
            mMediaProjection = mediaProjection
            this.maxFileSize = maxFileSize
            // With isNextSegment false the muxer is only prepared here; startRecord is what starts
            // it.
            init(videoEncodeConfig, audioEncodeConfig, false)

            // Muxer and encoders prepared
            mIsReady = true
            mCallbacks!!.onReady()
            return true
        } catch (e: Exception) {
            // Errors reach onError on the main looper through a post, not by a direct call.
            mHandler.post { mCallbacks!!.onError(e) }
        }
        // Setup failed; callers also learn of it from onError.
        return false
    }

    override fun getFilePath(): String? {
        return mFilePath
    }

    private fun init(
        videoEncodeConfig: ConfigVideoEncode,
        audioEncodeConfig: ConfigAudioEncode?,
        isNextSegment: Boolean,
    ) {
        // Every call creates a new path and a new muxer, so a following segment never writes into
        // the previous file.
        mFilePath = getPath(RecordUtils.SCREEN_RECORD_PATH)
        mMuxer = if (maxFileSize > 0) {
            // The callback adds up each reported length. The report that brings the total to
            // maxFileSize stops this muxer and announces the finished segment. 100 ms later it
            // calls init with isNextSegment true, so the next file starts recording at once.
            MediaMuxerWrapper(".mp4", mFilePath) { length ->
                fileSize += length
                if (fileSize >= maxFileSize) {
                    mMuxer!!.stopRecording()
                    fileSize = 0
                    mCallbacks?.onSectionRecordStop(mFilePath, null)
                    mHandler.postDelayed({ init(videoEncodeConfig, audioEncodeConfig, true) }, 100)
                }
            }
        } else {
            MediaMuxerWrapper(".mp4", mFilePath, null)
        }
        // The encoders are constructed with the muxer and not kept here; prepare runs only after
        // both are created.
        MediaScreenEncoder(
            mMuxer, mMediaEncoderListener, mMediaProjection,
            videoEncodeConfig.width,
            videoEncodeConfig.height,
            1,
            videoEncodeConfig.bitrate,
            videoEncodeConfig.framerate,
            videoEncodeConfig.virtualDisplayFlag
        )
        if (audioEncodeConfig != null) {
            MediaAudioEncoder(audioEncodeConfig, mMuxer, mMediaProjection, mMediaEncoderListener)
        }
        mMuxer!!.prepare()
        if (isNextSegment) {
            mMuxer!!.startRecording()
        }
    }

    private fun getPath(parentDirectoryPath: String): String {
        // Names use the yyyy.MM.dd.HH.mm.ss timestamp. Segmented names also carry a fixed prefix
        // and the counter, so the first two segments get 1 and 2.
        val sdf = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
        val date = sdf.format(Calendar.getInstance().time)
        return if (maxFileSize > 0) {
            nameCount++
            parentDirectoryPath + "分段" + nameCount + "_" + date + ".mp4"
        } else {
            "$parentDirectoryPath$date.mp4"
        }
    }

    override fun startRecord() {
        try {
            // Clearing mIsReady moves getRecordStatus from READY to a state read from the muxer;
            // the first timer tick arrives after 500 ms.
            mIsReady = false
            mHandler.postDelayed(mRunnable!!, 500)
            mMuxer!!.startRecording()
            mCallbacks!!.onRecordStart()
        } catch (e: Exception) {
            mHandler.post { mCallbacks!!.onError(e) }
        }
    }

    override fun pauseRecord() {
        try {
            // Removing the pending tick freezes the displayed time while paused.
            mHandler.removeCallbacks(mRunnable!!)
            if (mMuxer != null) {
                mMuxer!!.pauseRecording()
            }
            mCallbacks!!.onRecordPause()
        } catch (e: Exception) {
            mHandler.post { mCallbacks!!.onError(e) }
        }
    }

    override fun resumeRecord() {
        try {
            if (mMuxer != null) {
                mMuxer!!.resumeRecording()
            }
            // Posted without delay, so the first tick after resuming adds a second at once.
            mHandler.post(mRunnable!!)
            mCallbacks!!.onRecordResume()
        } catch (e: Exception) {
            mHandler.post { mCallbacks!!.onError(e) }
        }
    }

    override fun stopRecord() {
        try {
            // mMuxer is kept after stopping, so getRecordStatus then falls back to the muxer's
            // isStarted flag.
            mIsReady = false
            if (mMuxer != null) {
                mMuxer!!.stopRecording()
            }
            mCallbacks!!.onRecordStop(mFilePath, null)
        } catch (e: Exception) {
            mHandler.post { mCallbacks!!.onError(e) }
        }
    }

    override fun getRecordStatus(): ScreenRecorderManage.RecordingState {
        // Checked in order: no muxer and not ready is STOPPED, then the ready flag gives READY,
        // then a started muxer is PAUSED or RECORDING, and anything else is STOPPED.
        return if (mMuxer == null && !mIsReady) {
            ScreenRecorderManage.RecordingState.STOPPED
        } else if (mIsReady) {
            ScreenRecorderManage.RecordingState.READY
        } else if (mMuxer!!.isStarted) {
            if (mMuxer!!.isPaused) {
                ScreenRecorderManage.RecordingState.PAUSED
            } else {
                ScreenRecorderManage.RecordingState.RECORDING
            }
        } else {
            ScreenRecorderManage.RecordingState.STOPPED
        }
    }

    override fun release() {
        // Clears the counters and every pending post, including a scheduled next-segment init; the
        // muxer and fileSize are left as they are.
        mFilePath = null
        nameCount = 0
        second = 0
        minute = 0
        mIsReady = false
        mHandler.removeCallbacks(mRunnable!!)
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * No-op listener handed to every encoder that init creates; property initializers run at
     * construction, so it is set before any init call.
     */
    private val mMediaEncoderListener: MediaEncoder.MediaEncoderListener =
        object : MediaEncoder.MediaEncoderListener {
            override fun onPrepared(encoder: MediaEncoder) {}
            override fun onStopped(encoder: MediaEncoder) {}
        }
}
