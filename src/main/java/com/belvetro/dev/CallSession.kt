/*
 * Holds Android call helpers. They name participants, save a bitmap into the shared
 * Pictures/<brand> gallery, and gate a feature on the process ABI. They also scale screen-share
 * dimensions and decide when channel authorization needs renewing. Saving picks the MediaStore
 * route or the direct-file route by SDK level, and each route cleans up its partial output when it
 * fails.
 */
package com.belvetro.dev

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import io.livekit.android.room.participant.Participant
import java.io.File

// Display name for a participant: its name if not blank, else the last four
// characters of its identity, or empty if neither is set.
internal fun Participant.displayName(): String =
    name?.takeIf { it.isNotBlank() } ?: identity?.value?.takeLast(4) ?: ""

// Saves the bitmap as a JPEG under Pictures/<brand> and reports whether it succeeded.
internal fun saveImageToGallery(context: Context, bitmap: Bitmap): Boolean {
    // Any exception becomes false, including one thrown while the strings are looked up.
    return try {
        val brand = context.getString(R.string.meeting_brand)
        val fileName = "${context.getString(R.string.media_file_prefix)}_${System.currentTimeMillis()}.jpg"
        // On API 29 and above the image goes through MediaStore with a relative path. Older
        // versions write straight into the public Pictures directory.
        if (Build.VERSION.SDK_INT >= 29) {
            saveToMediaStore(context, bitmap, brand, fileName)
        } else {
            saveToFile(context, bitmap, brand, fileName)
        }
    } catch (e: Exception) {
        false
    }
}

private fun saveToMediaStore(
    context: Context,
    bitmap: Bitmap,
    brand: String,
    fileName: String
): Boolean {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/$brand")
        // The pending flag hides the row from other apps until the JPEG is fully written. It is
        // cleared only after the write succeeds.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return false
    return try {
        val stream = checkNotNull(resolver.openOutputStream(uri))
        stream.use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        check(resolver.update(uri, done, null, null) == 1)
        true
    } catch (e: Exception) {
        // Removes the half-written row so no empty gallery entry is left behind.
        resolver.delete(uri, null, null)
        false
    }
}

private fun saveToFile(
    context: Context,
    bitmap: Bitmap,
    brand: String,
    fileName: String
): Boolean {
    val dir = File(
        @Suppress("DEPRECATION")
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        brand
    )
    // The mkdirs result is ignored. If the folder is missing, opening the stream throws, and that
    // case returns false.
    dir.mkdirs()
    val file = File(dir, fileName)
    try {
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
    } catch (e: Exception) {
        // Deletes the partial file so a failed compress leaves nothing behind.
        file.delete()
        return false
    }
    return try {
        // The scan runs without a callback, so true means the scan was requested, not that it
        // finished.
        MediaScannerConnection.scanFile(
            context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null
        )
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Only these two ARM ABIs give true. Null or any other value gives false.
 */
internal fun supportsArtc(processAbi: String?): Boolean =
    processAbi == "arm64-v8a" || processAbi == "armeabi-v7a"

internal fun screenShareSize(
    widthPixels: Int,
    heightPixels: Int,
    longSide: Int = 1280
): Pair<Int, Int> {
    // Scale is capped at 1, so images are never enlarged. The result is always ordered as long
    // side, then short side. For example, 2560x1440 gives scale 0.5 and returns (1280, 720), while
    // 1000x800 keeps scale 1 and returns (1000, 800).
    val scale = minOf(1.0, longSide.toDouble() / maxOf(widthPixels, heightPixels).toDouble())
    return (maxOf(widthPixels, heightPixels) * scale).toInt() to
        (minOf(widthPixels, heightPixels) * scale).toInt()
}

/**
 * This is true once 600 seconds or fewer remain, including after expiry. With an expiry of 1000, a
 * now of 400 gives true and a now of 399 gives false.
 */
internal fun channelAuthDue(expirySeconds: Long, nowSeconds: Long): Boolean =
    expirySeconds - nowSeconds <= 10 * 60
