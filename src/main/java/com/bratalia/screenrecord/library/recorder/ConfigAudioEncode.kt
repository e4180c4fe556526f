package com.bratalia.screenrecord.library.recorder

/**
 * Audio settings for one recording, built by RecordUtils.getAudioEncodeConfig. soundMode 0 records
 * the microphone; mode 2 (no sound) never gets a config.
 */
data class ConfigAudioEncode(
    val codecName: String,
    val mimeType: String,
    val bitRate: Int,
    val sampleRate: Int,
    val channelCount: Int,
    val profile: Int,
    val soundMode: Int,
)
