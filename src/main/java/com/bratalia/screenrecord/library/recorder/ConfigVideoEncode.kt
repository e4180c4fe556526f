package com.bratalia.screenrecord.library.recorder

import android.media.MediaCodecInfo

/**
 * Video settings for one recording, built by RecordUtils.getVideoEncodeConfig.
 */
data class ConfigVideoEncode(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val framerate: Int,
    val virtualDisplayFlag: Int,
    val iFrameInterval: Int,
    val codecName: String,
    val mimeType: String,
    val codecProfileLevel: MediaCodecInfo.CodecProfileLevel?,
)
