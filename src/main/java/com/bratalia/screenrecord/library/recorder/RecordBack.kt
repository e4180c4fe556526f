/*
 * Contract for a screen-recording backend. setData hands over the context, size limit, projection,
 * encoder configs and a status listener, and start, pause, resume, stop and release then drive the
 * recording. The nested interface reports status changes, elapsed-time text and errors back to the
 * caller.
 */
package com.bratalia.screenrecord.library.recorder

import android.content.Context
import android.media.projection.MediaProjection
import android.net.Uri

interface RecordBack {

    /**
     * Audio config is nullable, so a backend must accept video-only setup; the Boolean result
     * reports whether setup took.
     */
    fun setData(
        context: Context,
        maxFileSize: Long,
        mediaProjection: MediaProjection,
        videoEncodeConfig: ConfigVideoEncode,
        audioEncodeConfig: ConfigAudioEncode?,
        callbacks: RecordStatusCallbacks,
    ): Boolean

    fun startRecord()

    fun pauseRecord()

    fun resumeRecord()

    fun stopRecord()

    fun release()

    /**
     * 获取录屏状态
     */
    fun getRecordStatus(): ScreenRecorderManage.RecordingState

    fun getFilePath(): String?

    interface RecordStatusCallbacks {

        fun onReady()

        fun onRecordStart()

        fun onRecordPause()

        fun onRecordResume()

        fun onRecordStop(path: String?, uri: Uri?)
        fun onSectionRecordStop(path: String?, uri: Uri?)

        fun onRecordTime(text: String)

        fun onError(e: Exception)
    }

}
