/*
 * Captures microphone PCM through AudioRecord and feeds it to an AAC MediaCodec whose output goes
 * to the shared muxer. prepare must run first, because it starts both the codec and the recording.
 * The base class's thread then calls feed in a loop, calls signalEndOfInput once a stop is asked,
 * and calls releaseSource after the codec has drained. Each input buffer is stamped with the clock
 * time of its read, so timestamps follow capture time rather than a count of samples.
 */
package com.bratalia.screenrecord.library.media

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import com.bratalia.screenrecord.library.recorder.ConfigAudioEncode

/**
 * The sound track: PCM from the microphone (ConfigAudioEncode.soundMode 0) through AudioRecord,
 * encoded to AAC.
 */
class MediaAudioEncoder(
    private val mConfig: ConfigAudioEncode,
    muxer: MediaMuxerWrapper?,
    mediaProjection: MediaProjection?,
    listener: MediaEncoderListener,
) : MediaEncoder(muxer, listener) {

    private var mAudioRecord: AudioRecord? = null
    private var mBufferSize = 0

    @SuppressLint("MissingPermission")
    override fun prepare() {
        val format = MediaFormat.createAudioFormat(mConfig.mimeType, mConfig.sampleRate, mConfig.channelCount)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, mConfig.profile)
        format.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.bitRate)
        val codec = MediaCodec.createByCodecName(mConfig.codecName)
        mMediaCodec = codec
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val channel = if (mConfig.channelCount == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        // getMinBufferSize gives the smallest buffer AudioRecord accepts for this rate and channel
        // layout. The record's buffer is twice that, while feed reads at most one minimum-size
        // block per input buffer.
        mBufferSize = AudioRecord.getMinBufferSize(mConfig.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, mConfig.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, mBufferSize * 2
        )
        mAudioRecord = record
        record.startRecording()
    }

    /** Reads one block from the microphone into a free input buffer, stamped with the time now. */
    override fun feed() {
        val codec = mMediaCodec ?: return
        val index = codec.dequeueInputBuffer(10000)
        if (index < 0) return
        val buffer = codec.getInputBuffer(index)!!
        buffer.clear()
        // The read is also capped by the codec buffer's capacity. A negative result, which is an
        // AudioRecord error code, is queued as an empty buffer instead of ending the loop.
        val read = mAudioRecord!!.read(buffer, minOf(mBufferSize, buffer.capacity()))
        codec.queueInputBuffer(index, 0, maxOf(read, 0), System.nanoTime() / 1000, 0)
    }

    override fun signalEndOfInput() {
        val codec = mMediaCodec ?: return
        val index = codec.dequeueInputBuffer(10000)
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
    }

    override fun releaseSource() {
        mAudioRecord?.run {
            stop()
            release()
        }
        mAudioRecord = null
    }
}
