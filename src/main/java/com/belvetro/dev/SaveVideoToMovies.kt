/*
 * Saves a downloaded MP4 into the shared Movies/<brand> folder: through MediaStore with a relative
 * path from API 29, straight into the public Movies directory before. Exactly size bytes must
 * arrive; any failure removes the partial output and is thrown to the caller.
 */
package com.belvetro.dev

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal fun saveVideoToMovies(context: Context, input: InputStream, size: Long) {
    val brand = context.getString(R.string.meeting_brand)
    val fileName = "${context.getString(R.string.media_file_prefix)}_${System.currentTimeMillis()}.mp4"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveVideoToMediaStore(context, input, size, brand, fileName)
    } else {
        saveVideoToFile(context, input, size, brand, fileName)
    }
}

private fun saveVideoToMediaStore(
    context: Context,
    input: InputStream,
    size: Long,
    brand: String,
    fileName: String
) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/$brand")
        // Hidden from other apps until the whole file is written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("MediaStore insert failed")
    try {
        checkNotNull(resolver.openOutputStream(uri)).use { copyExactly(input, it, size) }
        val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        check(resolver.update(uri, done, null, null) == 1)
    } catch (e: Exception) {
        // Removes the half-written row so no broken gallery entry is left behind.
        resolver.delete(uri, null, null)
        throw e
    }
}

private fun saveVideoToFile(
    context: Context,
    input: InputStream,
    size: Long,
    brand: String,
    fileName: String
) {
    val dir = File(
        @Suppress("DEPRECATION")
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
        brand
    )
    dir.mkdirs()
    val file = File(dir, fileName)
    try {
        file.outputStream().use { copyExactly(input, it, size) }
    } catch (e: Exception) {
        file.delete()
        throw e
    }
    MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("video/mp4"), null)
}

// Copies the stream and fails when it is shorter or longer than size.
private fun copyExactly(input: InputStream, output: OutputStream, size: Long) {
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        copied += read
        if (copied > size) throw IOException("video longer than $size bytes")
        output.write(buffer, 0, read)
    }
    if (copied != size) throw IOException("video ended after $copied of $size bytes")
}
