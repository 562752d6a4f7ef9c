package com.belvetro.dev

import android.graphics.Bitmap

// An image attached to a chat message: its encoded bytes, pixel size and
// decoded bitmap.
data class ChatImage(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    val bitmap: Bitmap
)
