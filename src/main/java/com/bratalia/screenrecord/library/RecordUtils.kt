/*
 * Builds the encoder settings and output locations a screen recorder needs. getVideoEncodeConfig
 * measures the real screen size and scales it to a preset through getWidthAndHeight. It then picks
 * the first AVC encoder from getCodecInfo and a bitrate that encoder's capabilities accept, and
 * packs the result into a ConfigVideoEncode. getAudioEncodeConfig does the same for AAC when sound
 * is wanted and microphone permission is granted. getOutputUri registers a new video or image row
 * in MediaStore and returns its Uri, and mediaAudioUseIng probes the microphone with a short-lived
 * AudioRecord held in the object's one mutable field.
 */
package com.bratalia.screenrecord.library

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import com.bratalia.screenrecord.library.recorder.ConfigAudioEncode
import com.bratalia.screenrecord.library.recorder.ConfigVideoEncode
import java.io.File
import kotlin.math.roundToInt

object RecordUtils {
    /**
     * Indexed directly by the fpsIndex argument of getVideoEncodeConfig, so index 0 gives 60 fps
     * and index 5 gives 20.
     */
    private val fps = arrayOf(60, 50, 40, 30, 25, 20)
    /**
     * Candidates are tried in order from the index that getWidthAndHeight returns (0, 1 or 2)
     * onward; which one is used depends on the encoder's bitrate range.
     */
    private val bits = arrayOf(7130317, 4718592, 3670016)
    val VIDEO_AVC = "video/avc"
    private val AUDIO_AAC = "audio/mp4a-latm"
    /**
     * Ends with a separator so a file name can be appended directly; it is used for pre-Q
     * MediaStore DATA paths and by the recorder to build file paths.
     */
    val SCREEN_RECORD_PATH = Environment.getExternalStorageDirectory().path + File.separator + "Movies" + File.separator
    val SCREEN_IMG_PATH = Environment.getExternalStorageDirectory().path + File.separator + "Pictures" + File.separator

    /**
     * Non-null only while mediaAudioUseIng runs; its finally block releases and clears it.
     */
    private var recorder: AudioRecord? = null

    //获取视频编码配置
    fun getVideoEncodeConfig(
        context: Context,
        resolution: Int,
        orientation: Int,
        fpsIndex: Int
    ): ConfigVideoEncode {
        // The result is built in three steps: measure the screen, scale it to a preset with
        // getWidthAndHeight, then order the sides for the requested orientation; the bitrate comes
        // from bits starting at the preset's index. The !! on getCodecInfo throws when the device
        // has no AVC encoder.
        val widthAndHeight: Array<Int>
        val width: Int
        val height: Int
        var iFrameInterval = 16
        val nowOrientation = context.resources.configuration.orientation
        val codecInfo = getCodecInfo(VIDEO_AVC)!!
        val videoCapabilities = getVideoCapabilities(codecInfo)
        val manager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var screenWidth = 0
        var screenHeight = 0
        // API 30 and later read the current window bounds; older versions read the display's real
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = manager.currentWindowMetrics.bounds
            screenWidth = bounds.width()
            screenHeight = bounds.height()
        } else {
            val point = Point()
            val display = manager.defaultDisplay
            display.getRealSize(point)
            screenWidth = point.x
            screenHeight = point.y
        }
        // Trims each side down to a multiple of 10, e.g. 1085 becomes 1080.
        screenWidth -= screenWidth % 10
        screenHeight -= screenHeight % 10
        // When the device is currently landscape the sides are swapped first, so the pair handed
        // on is in portrait order, width then height.
        widthAndHeight = when (nowOrientation) {
            Configuration.ORIENTATION_UNDEFINED,
            Configuration.ORIENTATION_PORTRAIT -> getWidthAndHeight(resolution, screenWidth.toDouble(), screenHeight.toDouble(), videoCapabilities)
            else -> {
                getWidthAndHeight(resolution, screenHeight.toDouble(), screenWidth.toDouble(), videoCapabilities)
            }
        }
        // Portrait keeps the order and landscape swaps it. 0, the value of ORIENTATION_UNDEFINED,
        // keeps the order but raises the key-frame interval from 16 to 128, and any other value
        // falls back to a fixed 720x1280.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                width = widthAndHeight[0]
                height = widthAndHeight[1]
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                width = widthAndHeight[1]
                height = widthAndHeight[0]
            }
            0 -> {
                iFrameInterval = 128
                width = widthAndHeight[0]
                height = widthAndHeight[1]
            }
            else -> {
                width = 720
                height = 1280
            }
        }
        val framerate = fps[fpsIndex]
        // First supported bitrate starting at the resolution's level, otherwise the default
        var bitrate = 4718592
        // Example: resolution 1 yields index 1, so bits[1] is tried and then bits[2]; if neither
        // is inside the range, the default is kept.
        for (i in widthAndHeight[2] until bits.size) {
            if (videoCapabilities.bitrateRange.contains(bits[i])) {
                bitrate = bits[i]
                break
            }
        }
        val config = ConfigVideoEncode(
            width, height,
            bitrate,
            framerate,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
            iFrameInterval,
            codecInfo.name,
            VIDEO_AVC,
            null
        )
        Log.e("VideoConfig", config.toString())
        return config
    }

    fun getVideoCapabilities(codecInfo: MediaCodecInfo): MediaCodecInfo.VideoCapabilities {
        // Capabilities are always read for AVC, whatever types the given codec also supports.
        return codecInfo.getCapabilitiesForType(VIDEO_AVC).videoCapabilities
    }

    fun getWidthAndHeight(
        resolution: Int,
        width: Double,
        height: Double,
        videoCapabilities: MediaCodecInfo.VideoCapabilities?,
    ): Array<Int> {
        // Returns [width, height, index]. Resolution 0 keeps the given size, 1 and 2 fix the width
        // at 720 and 540, and any other value fixes it at 480, with the height following the
        // height/width ratio. Each side is then made even by dropping 1 when odd, and index is the
        // starting position in bits.
        val aspectRatio = height / width
        var index = 0
        var dx = 0.0
        when (resolution) {
            0 -> {
                index = 0
                dx = width
            }
            1 -> {
                dx = 720.0
                index = 1
            }
            2 -> {
                dx = 540.0
                index = 2
            }
            else -> {
                index = 2
                dx = 480.0
            }
        }
        // Example: width 1080, height 2340 and resolution 1 give a ratio of about 2.1667, and 720
        // × 2.1667 = 1560, so the result is [720, 1560, 1].
        var dyNew = dx * aspectRatio
        // Full resolution skips scaling and uses the given size; its height is truncated below
        // rather than rounded.
        if (resolution == 0) {
            dyNew = height
            dx = width
        }
        // Odd values only ever go down, e.g. 1081 becomes 1080, so a side never exceeds the
        // measured size.
        val dxInt = if (dx.toInt() % 2 != 0) dx.toInt() - 1 else dx.toInt()
        val dyRounded = if (resolution == 0) dyNew.toInt() else dyNew.roundToInt()
        val dyInt = if (dyRounded % 2 != 0) dyRounded - 1 else dyRounded
        return arrayOf(dxInt, dyInt, index)
    }

    //获取音频编码配置
    fun getAudioEncodeConfig(context: Context, soundMode: Int): ConfigAudioEncode? {
        // Returns null when soundMode is 2 or RECORD_AUDIO is denied. Otherwise it returns an AAC
        // config for the first AAC encoder found, with a sampling rate of 44100, other fixed
        // values and the soundMode passed through.
        var audioEncodeConfig: ConfigAudioEncode? = null
        if (soundMode != 2) {
            val permission: Int =
                context.packageManager.checkPermission(
                    Manifest.permission.RECORD_AUDIO,
                    context.packageName
                )
            if (PackageManager.PERMISSION_DENIED != permission) {
                val codecInfo =
                    getCodecInfo(AUDIO_AAC)!!
                val codecName = codecInfo.name
                val samplingRate = 44100
                audioEncodeConfig =
                    ConfigAudioEncode(
                        codecName, AUDIO_AAC, 64000,
                        samplingRate, 1, MediaCodecInfo.CodecProfileLevel.AACObjectLC, soundMode
                    )
            }
        }
        return audioEncodeConfig
    }

    //判断麦/外录音是否被占用
    fun mediaAudioUseIng(): Boolean {
        // Returns true when a fresh MIC AudioRecord starts out stopped and then reaches RECORDING.
        // It returns false when the recorder is not stopped after construction or never reaches
        // RECORDING. If anything throws, the result is isStopped as far as the probe got.
        var isStopped = true
        var result = false
        try {
            val bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            recorder = AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            result = false
            // A state other than STOPPED right after construction makes the result false, even if
            // recording starts afterwards.
            if (recorder!!.recordingState != AudioRecord.RECORDSTATE_STOPPED) {
                isStopped = false
            }
            recorder!!.startRecording()
            if (recorder!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                recorder!!.stop()
            } else {
                recorder!!.stop()
                result = isStopped
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result = isStopped
        } finally {
            // Releases the microphone whichever way the probe ends; recorder is null when creating
            // it threw.
            recorder?.release()
            recorder = null
        }
        return result
    }

    fun getCodecInfo(mimeType: String): MediaCodecInfo? {
        // Returns the first encoder in list order that supports mimeType, ignoring case; decoders
        // are skipped and null means nothing matched.
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val codecInfos = codecList.codecInfos
        for (codecInfo in codecInfos) {
            if (!codecInfo.isEncoder) {
                continue
            }
            val supportedTypes = codecInfo.supportedTypes
            for (type in supportedTypes) {
                if (type.equals(mimeType, true)) {
                    return codecInfo
                }
            }
        }
        return null
    }

    fun getOutputUri(context: Context, isVideo: Boolean, name: String): Uri? {
        return try {
            val contentResolver = context.contentResolver
            val valuesOf = ContentValues()
            // The text after the last dot becomes the MIME subtype, e.g. "clip.mp4" gives
            // "video/mp4"; a name without a dot uses the whole name.
            val nameSplit = name.split(".")

            if (isVideo) {
                // Q and later place the file by RELATIVE_PATH under Movies; older versions take
                // the absolute DATA path built from SCREEN_RECORD_PATH.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    valuesOf.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                } else {
                    valuesOf.put(MediaStore.Video.VideoColumns.DATA, SCREEN_RECORD_PATH + name)
                }
                valuesOf.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, name)
                valuesOf.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/" + nameSplit.last())
                valuesOf.put(MediaStore.Video.VideoColumns.TITLE, name)
                valuesOf.put(MediaStore.Video.VideoColumns.TITLE, name)
                // MediaStore stores this date in seconds, hence the division of the millisecond
                // clock.
                valuesOf.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
                // Returns the new row's Uri, or whatever the insert returns; any exception thrown
                // on the way ends in the catch, which returns null.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentResolver.insert(
                        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        valuesOf
                    )
                } else {
                    contentResolver.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        valuesOf
                    )
                }
            } else {
                // Same scheme as the video branch, but under Pictures and in the image tables.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    valuesOf.put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES
                    )
                } else {
                    valuesOf.put(MediaStore.Images.Media.DATA, SCREEN_IMG_PATH + name)
                }
                valuesOf.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
                valuesOf.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + nameSplit.last())
                valuesOf.put(MediaStore.Images.ImageColumns.TITLE, name)
                valuesOf.put(
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    System.currentTimeMillis() / 1000
                )
                valuesOf.put(MediaStore.Images.ImageColumns.TITLE, name)
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentResolver.insert(
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        valuesOf
                    )
                } else {
                    contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        valuesOf
                    )
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun calcBitRate(width: Int, height: Int): Int {
        // 7.5 per pixel, e.g. 720 × 1280 gives 6,912,000.
        return (7.5f * width * height).toInt()
    }
}
