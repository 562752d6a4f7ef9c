/*
 * Decodes a Base64 image into a ChatImage and throws IllegalStateException when a size limit or
 * decoding fails.
 */
package com.belvetro.dev

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

internal fun decodeChatImage(encoded: String): ChatImage {
    val bytes = Base64.decode(encoded, Base64.NO_WRAP)
    // Reject oversized payloads and dimensions before decoding the pixels.
    check(bytes.size <= CallSession.MAX_IMAGE_BYTES)
    // This pass reads only the dimensions and allocates no pixels; unreadable data leaves them
    // nonpositive, which fails the checks below.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    check(options.outWidth in 1..1600)
    check(options.outHeight in 1..1600)
    val bitmap: Bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    return ChatImage(bytes, bitmap.width, bitmap.height, bitmap)
}
