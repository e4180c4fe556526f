package com.pd.ScreenRecording.util.file

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.vallelia.screen.record.bean.VideoInfo
import java.io.File

object AVFileUtil {
    // The folders RecordUtils writes recordings and screenshots to.
    val SCREEN_RECORD_PATH = Environment.getExternalStorageDirectory().path + File.separator + "Movies" + File.separator
    val SCREEN_IMG_PATH = Environment.getExternalStorageDirectory().path + File.separator + "Pictures" + File.separator

    fun createDirectory(path: String) {
        File(path).mkdirs()
    }

    /**
     * 通知媒体库扫描文件, so MediaStore (gallery, getVideos' Uris) knows it
     */
    fun indexFile(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    /**
     * 删除文件 and its MediaStore row. False when the file stays: on API 30+ a row this app does
     * not own needs the user's consent first (MediaStore.createWriteRequest), then a new call.
     */
    fun deleteFile(context: Context, path: String, isImage: Boolean): Boolean {
        try {
            mediaUri(context, path, isImage)?.let { context.contentResolver.delete(it, null, null) }
        } catch (e: SecurityException) {
            return false
        }
        val file = File(path)
        return !file.exists() || file.delete()
    }

    /**
     * 录制的视频: the MP4s in SCREEN_RECORD_PATH, newest first
     */
    fun getVideos(context: Context): List<BaseObservableBean> {
        val files = File(SCREEN_RECORD_PATH).listFiles { f -> f.isFile && f.name.endsWith(".mp4", true) }
            ?: return emptyList()
        return files.sortedByDescending { it.lastModified() }.map {
            VideoInfo(it.nameWithoutExtension, it.parentFile!!.name, it.name, "video/mp4", it.path,
                mediaUri(context, it.path, false) ?: Uri.fromFile(it), it.length(),
                AudioVideoUtils.getVideoDuration(it.path))
        }
    }

    private fun mediaUri(context: Context, path: String, isImage: Boolean): Uri? {
        val base = if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(base, arrayOf(MediaStore.MediaColumns._ID),
            MediaStore.MediaColumns.DATA + "=?", arrayOf(path), null)?.use {
            if (it.moveToFirst()) return ContentUris.withAppendedId(base, it.getLong(0))
        }
        return null
    }
}
