/*
 * Base of one recording track. The subclass builds a MediaCodec in prepare. start reports
 * onPrepared and launches a thread that alternates feed and drain until stop is asked, then sends
 * end of stream, drains the rest, and releases the source and codec before calling onStopped. The
 * first output format change registers the track with the muxer. Samples are written only while
 * the muxer is writing and the subclass accepts them, with paused time removed from their
 * timestamps. stop sets a volatile flag and joins for at most three seconds, so it can return
 * before the codec is done.
 */
package com.bratalia.screenrecord.library.media

import android.media.MediaCodec
import android.util.Log

/**
 * One track of a recording: a MediaCodec drained on its own thread into the shared muxer. The
 * encoder adds itself to the muxer when built; the muxer prepares, starts and stops it.
 */
abstract class MediaEncoder(
    muxer: MediaMuxerWrapper?,
    private val mListener: MediaEncoderListener,
) : Runnable {

    interface MediaEncoderListener {
        fun onPrepared(encoder: MediaEncoder)
        fun onStopped(encoder: MediaEncoder)
    }

    /**
     * Throws during construction when no muxer is given, because init registers the encoder with
     * it straight away.
     */
    protected val mMuxer: MediaMuxerWrapper = muxer!!
    protected var mMediaCodec: MediaCodec? = null
    @Volatile
    private var mRequestStop = false
    private var mThread: Thread? = null
    /**
     * Set by the first INFO_OUTPUT_FORMAT_CHANGED. The muxer starts only after this encoder's
     * track is added too, so isWriting stays false while this is still -1.
     */
    private var mTrackIndex = -1
    private var mLastPtsUs = 0L
    private val mBufferInfo = MediaCodec.BufferInfo()

    init {
        mMuxer.addEncoder(this)
    }

    /** Builds and starts the codec and its input source. */
    abstract fun prepare()

    /** Sends the end of stream into the codec's input. */
    protected abstract fun signalEndOfInput()

    /** One step of feeding input; a surface-fed codec needs none. */
    protected open fun feed() {}

    /** Releases the input source once the codec has drained. */
    protected open fun releaseSource() {}

    /** Called when writing starts or resumes, before samples are kept again. */
    open fun onRecordingResumed() {}

    /** Whether an output sample may be written now; the screen encoder waits for a key frame. */
    protected open fun accept(info: MediaCodec.BufferInfo): Boolean = true

    internal fun start() {
        mListener.onPrepared(this)
        mThread = Thread(this, javaClass.simpleName).also { it.start() }
    }

    /** Asks the thread to end the stream and waits for it, up to 3 s. */
    internal fun stop() {
        mRequestStop = true
        // Joining from the encoder's own thread would wait on itself, so in that case only the
        // flag is set.
        mThread?.let { if (it !== Thread.currentThread()) it.join(3000) }
    }

    override fun run() {
        try {
            while (!mRequestStop) {
                feed()
                drain(false)
            }
            signalEndOfInput()
            drain(true)
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "encoding failed", e)
        } finally {
            // Runs whether encoding ended normally or threw, so the listener hears onStopped in
            // both cases.
            releaseSource()
            try {
                mMediaCodec?.stop()
            } catch (e: Exception) {
                Log.e(javaClass.simpleName, "codec stop failed", e)
            }
            mMediaCodec?.release()
            mMediaCodec = null
            mListener.onStopped(this)
        }
    }

    /**
     * Moves every finished output buffer to the muxer. At the end of stream it waits up to 1 s for
     * the codec's last buffer.
     */
    private fun drain(endOfStream: Boolean) {
        val codec = mMediaCodec ?: return
        var waits = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(mBufferInfo, 10000)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Outside end of stream, an empty output queue ends this pass so run can feed more
                // input. At end of stream, each 10 ms timeout counts toward the hundred allowed.
                if (!endOfStream || ++waits > 100) return
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(codec.outputFormat)
            } else if (index >= 0) {
                val buffer = codec.getOutputBuffer(index)
                if (buffer != null && mBufferInfo.size > 0
                    && mBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                    && mMuxer.isWriting() && accept(mBufferInfo)
                ) {
                    // Pauses are cut out of the timeline, and each track's time only moves forward.
                    val pts = mBufferInfo.presentationTimeUs - mMuxer.pausedUs
                    // Example: with mLastPtsUs 5000 and a sample at 12000 after 7010 µs of pause,
                    // pts is 4990, so the sample is written at 5001.
                    mBufferInfo.presentationTimeUs = if (pts > mLastPtsUs) pts else mLastPtsUs + 1
                    mLastPtsUs = mBufferInfo.presentationTimeUs
                    mMuxer.writeSampleData(mTrackIndex, buffer, mBufferInfo)
                }
                // Every dequeued buffer goes back to the codec, whether it was written or not;
                // otherwise the codec runs out of output buffers.
                codec.releaseOutputBuffer(index, false)
                if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }
}
