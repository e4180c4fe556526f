/*
 * Turns byte counts into short size text with two decimals, either from a number or from a file or
 * whole folder, and estimates the size of a re-encoded video; every caller but calcVideoSize ends
 * in FormetFileSize.
 */
package com.pd.ScreenRecording.util.file

import java.io.File
import java.text.DecimalFormat

object FileSizeUtil {

    /**
     * Estimated size in MB of the video re-encoded at bitrate (bits/s) over durationMs, at most the
     * size of the file at path.
     */
    fun calcVideoSize(durationMs: Long, path: String, bitrate: Long): String {
        // Bytes per second times milliseconds over 1000; e.g. 8,000,000 bit/s for 10,000 ms gives
        // 10,000,000 bytes, printed as 9.54.
        var bytes = bitrate / 8 * durationMs / 1000
        val file = File(path)
        if (file.exists() && file.length() < bytes) bytes = file.length()
        return DecimalFormat("0.00").format(bytes / 1048576.0)
    }

    /**
     * 转换文件大小: B, KB, MB or GB with two decimals
     */
    fun FormetFileSize(size: Long): String {
        val df = DecimalFormat("0.00")
        return when {
            // Units step by 1024: 1536 falls in the KB branch and gives 1.50KB.
            size < 1024 -> df.format(size.toDouble()) + "B"
            size < 1048576 -> df.format(size / 1024.0) + "KB"
            size < 1073741824 -> df.format(size / 1048576.0) + "MB"
            else -> df.format(size / 1073741824.0) + "GB"
        }
    }

    /**
     * 文件或文件夹的大小, formatted
     */
    fun getAutoFileOrFilesSize(filePath: String): String {
        return FormetFileSize(getSize(File(filePath)))
    }

    fun formatFileSize(size: Long): String = FormetFileSize(size)

    private fun getSize(file: File): Long {
        // Folders sum their children recursively; a folder that cannot be listed counts 0, as does
        // a missing file through length().
        return if (file.isDirectory) file.listFiles()?.sumOf { getSize(it) } ?: 0 else file.length()
    }
}
