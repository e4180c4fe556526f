/*
 * Encodes the screen as AVC. prepare configures the codec for surface input and then creates a
 * virtual display of the projection that draws into that surface, so no feed step is needed. End
 * of input goes through signalEndOfInputStream, and releaseSource frees the display before its
 * surface. After each start or resume, output is held back until a key frame arrives, and this
 * class also asks the codec for one.
 */
package com.bratalia.screenrecord.library.media

import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Bundle
import android.view.Surface

/**
 * The video track: an AVC encoder whose input surface backs a virtual display of the projection.
 */
class MediaScreenEncoder(
    muxer: MediaMuxerWrapper?,
    listener: MediaEncoderListener,
    private val mMediaProjection: MediaProjection?,
    private val mWidth: Int,
    private val mHeight: Int,
    private val mDensity: Int,
    private val mBitrate: Int,
    private val mFramerate: Int,
    private val mVirtualDisplayFlag: Int,
) : MediaEncoder(muxer, listener) {

    private var mSurface: Surface? = null
    private var mVirtualDisplay: VirtualDisplay? = null
    @Volatile
    private var mWaitKeyFrame = true

    override fun prepare() {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFramerate)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        mMediaCodec = codec
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // createInputSurface must come after configure and before start, following MediaCodec's
        // order for surface input.
        mSurface = codec.createInputSurface()
        codec.start()
        mVirtualDisplay = mMediaProjection!!.createVirtualDisplay(
            "MediaScreenEncoder", mWidth, mHeight, mDensity, mVirtualDisplayFlag, mSurface, null, null
        )
    }

    override fun signalEndOfInput() {
        mMediaCodec?.signalEndOfInputStream()
    }

    override fun releaseSource() {
        mVirtualDisplay?.release()
        mVirtualDisplay = null
        mSurface?.release()
        mSurface = null
    }

    /** Frames dropped before a start or resume leave gaps, so writing waits for a new key frame. */
    override fun onRecordingResumed() {
        mWaitKeyFrame = true
        // Asks the codec for a sync frame now, instead of waiting up to I_FRAME_INTERVAL seconds
        // for the next one.
        mMediaCodec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
    }

    override fun accept(info: MediaCodec.BufferInfo): Boolean {
        // Once a key frame has passed, the flag stays clear and later non-key frames are accepted.
        if (mWaitKeyFrame && info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) {
            mWaitKeyFrame = false
        }
        return !mWaitKeyFrame
    }

    companion object {
        private const val MIME_TYPE = "video/avc"
        private const val I_FRAME_INTERVAL = 10
    }
}
