/*
 * Collects its encoders as they are built, prepares and starts them together, and starts the
 * MediaMuxer only when the last of them reports its output format. Encoder threads call addTrack
 * and writeSampleData under this object's lock. stopRecording closes the muxer under the same
 * lock, after each encoder's stop has returned. Pausing leaves the codecs running: pausedUs grows
 * by the length of each pause and is subtracted from later timestamps.
 */
package com.bratalia.screenrecord.library.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.nio.ByteBuffer

/**
 * Writes the tracks of its encoders into one MPEG-4 file at path. The file starts once every
 * encoder has added its track; samples are kept only while recording and not paused.
 * onWrite, if given, hears the size of each written sample.
 */
class MediaMuxerWrapper(ext: String, path: String?, private val onWrite: ((Int) -> Unit)?) {

    /**
     * MediaMuxer opens the output file at path on construction; a null path throws here.
     */
    private val mMuxer = MediaMuxer(path!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val mEncoders = ArrayList<MediaEncoder>()
    private var mTrackCount = 0
    private var mMuxerStarted = false
    private var mPauseStartUs = 0L

    @Volatile
    var isStarted = false
        private set

    @Volatile
    var isPaused = false
        private set

    /** Time spent paused so far, cut out of every track's timestamps. */
    @Volatile
    var pausedUs = 0L
        private set

    internal fun addEncoder(encoder: MediaEncoder) {
        mEncoders.add(encoder)
    }

    /** Prepares every encoder and starts its thread; nothing is written before startRecording. */
    fun prepare() {
        for (encoder in mEncoders) {
            encoder.prepare()
        }
        for (encoder in mEncoders) {
            encoder.start()
        }
    }

    fun startRecording() {
        isStarted = true
        mEncoders.forEach { it.onRecordingResumed() }
    }

    fun pauseRecording() {
        if (!isStarted || isPaused) return
        mPauseStartUs = System.nanoTime() / 1000
        isPaused = true
    }

    fun resumeRecording() {
        if (!isPaused) return
        // Example: a pause from 10 000 000 µs to 12 500 000 µs adds 2 500 000 to pausedUs.
        pausedUs += System.nanoTime() / 1000 - mPauseStartUs
        // Encoders are told before isPaused clears, so the screen encoder is already waiting for a
        // key frame when samples are kept again.
        mEncoders.forEach { it.onRecordingResumed() }
        isPaused = false
    }

    /** Ends every encoder's stream, then closes the file. */
    fun stopRecording() {
        isStarted = false
        isPaused = false
        mEncoders.forEach { it.stop() }
        synchronized(this) {
            try {
                if (mMuxerStarted) mMuxer.stop()
            } catch (e: Exception) {
                Log.e("MediaMuxerWrapper", "stop failed", e)
            }
            mMuxerStarted = false
            mMuxer.release()
        }
    }

    internal fun isWriting(): Boolean = isStarted && !isPaused && mMuxerStarted

    @Synchronized
    internal fun addTrack(format: MediaFormat): Int {
        val track = mMuxer.addTrack(format)
        // The muxer can start only once every track is added. With two encoders, the second format
        // change starts it.
        if (++mTrackCount == mEncoders.size) {
            mMuxer.start()
            mMuxerStarted = true
        }
        return track
    }

    @Synchronized
    internal fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Samples drained before every track is added are dropped.
        if (!mMuxerStarted) return
        mMuxer.writeSampleData(track, buffer, info)
        onWrite?.invoke(info.size)
    }
}
