/*
 * Process-wide singleton that owns one recording backend and relays its status events to listeners
 * registered under string keys. init stores the first context and picks the backend by API level
 * and the internalRecord flag. It must run before startRecording, which builds encoder configs and
 * passes them to the backend together with a relaying callback. Recording then starts after a
 * countdown once the backend reports ready. Pause, resume and stop are forwarded only when a
 * backend exists, and a stop or error releases the backend and empties the listener map.
 */
package com.bratalia.screenrecord.library.recorder

import android.content.Context
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bratalia.screenrecord.library.RecordUtils
import java.lang.ref.SoftReference

class ScreenRecorderManage private constructor() {

    enum class RecordingState {
        READY,
        RECORDING,
        PAUSED,
        STOPPED
    }

    companion object {
        private val TAG = "ScreenRecorderManage"

        /**
         * Volatile makes the finished instance visible to threads doing the first, unlocked null
         * check.
         */
        @Volatile
        private var sManager: ScreenRecorderManage? = null

        fun getInstance(): ScreenRecorderManage {
            if (sManager == null) {
                // 同步块，确保只有一个线程能初始化实例
                synchronized(ScreenRecorderManage::class.java) {
                    // Checked again under the lock so a thread that waited on it does not build a
                    // second instance.
                    if (sManager == null) {
                        sManager = ScreenRecorderManage()
                    }
                }
            }
            // 此时 sManager 已经被完全初始化
            return sManager!!
        }
    }

    private var mRecordBack: RecordBack? = null

    /**
     * Keyed by the caller's name, so registering the same key again replaces the earlier listener.
     */
    private val mRecordStatusCallbacks: HashMap<String, RecordBack.RecordStatusCallbacks> =
        HashMap()

    private var mRefContext: SoftReference<Context?>? = null

    private var timeText = ""

    private var mMediaProjection: MediaProjection? = null

    fun addRecordStatusCallBack(className: String, recordStatusCallbacks: RecordBack.RecordStatusCallbacks) {
        mRecordStatusCallbacks[className] = recordStatusCallbacks
    }

    fun removeRecordStatusCallBack(className: String) {
        mRecordStatusCallbacks.remove(className)
    }

    // 初始化录屏控制器
    fun init(context: Context, internalRecord: Boolean) {
        // Only the first context is kept; later calls reuse it even if a different context is
        // passed.
        if (mRefContext == null) {
            mRefContext = SoftReference(context)
        }

        // On API 24 and above without internalRecord the MediaRecorder-based backend is used,
        // otherwise the MediaCodec-based one; each call replaces the stored backend.
        mRecordBack = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !internalRecord) {
            MediaRecorderControl()
        } else {
            MediaCodecRecorderControl()
        }
    }

    /**
     * Before init there is no backend, so this reports STOPPED.
     */
    fun recordStatus(): RecordingState {
        // 如果控制器未初始化，则直接返回 STOPPED
        return mRecordBack?.getRecordStatus() ?: RecordingState.STOPPED
    }

    // 开始录屏
    fun startRecording(
        context: Context,
        countDown: Int,
        resolution: Int,
        orientation: Int,
        fpsIndex: Int,
        soundMode: Int,
        maxFileSize: Long,
        mediaProjection: MediaProjection,
    ) {
        mMediaProjection = mediaProjection

        // Configs are built from the stored context, not the context argument, so init must have
        // run and that context must still be reachable or the non-null assertions throw.
        val configVideoEncode = RecordUtils.getVideoEncodeConfig(
            mRefContext!!.get()!!, resolution, orientation, fpsIndex
        )
        val configAudioEncode =
            RecordUtils.getAudioEncodeConfig(mRefContext!!.get()!!, soundMode)
        val setDataResult = mRecordBack!!.setData(
            context,
            maxFileSize,
            mMediaProjection!!,
            configVideoEncode,
            configAudioEncode,
            object : RecordBack.RecordStatusCallbacks {
                override fun onReady() {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onReady()
                    }
                    val handler = Handler(Looper.getMainLooper())
                    // 倒计时结束后开始录制
                    handler.postDelayed({ mRecordBack!!.startRecord() }, (countDown * 1100).toLong())
                }

                override fun onRecordStart() {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onRecordStart()
                    }
                }

                override fun onRecordPause() {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onRecordPause()
                    }
                }

                override fun onRecordResume() {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onRecordResume()
                    }
                }

                override fun onRecordStop(path: String?, uri: Uri?) {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onRecordStop(path, uri)
                    }
                    // Listeners are notified first, then the backend is released and every
                    // listener is dropped, so callers must register again before the next
                    // recording.
                    mRecordBack!!.release()
                    clearCallBack()
                }

                // Section stops only relay the event and leave the backend and listeners in place.
                override fun onSectionRecordStop(path: String?, uri: Uri?) {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onSectionRecordStop(path, uri)
                    }
                }

                override fun onRecordTime(text: String) {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onRecordTime(text)
                    }
                }

                override fun onError(e: Exception) {
                    for ((_, value) in mRecordStatusCallbacks) {
                        value.onError(e)
                    }
                    // Errors end the session the same way a full stop does.
                    mRecordBack!!.release()
                    clearCallBack()
                }
            })
        // timeText is cleared only when the backend accepted the setup.
        if (setDataResult) {
            timeText = ""
        }
    }

    // 暂停录屏
    fun pauseRecording() {
        Log.e(TAG, "pauseRecording")
        // Safe-call makes this a no-op before init.
        mRecordBack?.pauseRecord()
    }

    // 恢复录屏
    fun resumeRecording() {
        Log.e(TAG, "resumeRecording")
        mRecordBack?.resumeRecord()
    }

    // 停止录屏
    fun stopRecording() {
        Log.e(TAG, "stopRecording")
        mRecordBack?.stopRecord()
    }

    // 清空录屏状态回调
    fun clearCallBack() {
        mRecordStatusCallbacks.clear()
    }
}
