package com.belvetro.dev

import android.graphics.Bitmap

// A video attached to a chat message: its payload, poster frame, duration
// (taken from the payload by default) and upload progress.
data class ChatVideo(
    val media: VideoMessagePayload? = null,
    val poster: Bitmap? = null,
    val durationMs: Long? = media?.durationMs,
    val uploadProgress: Int? = null
)
