package com.belvetro.dev

import android.net.Uri
import java.io.File

/** A selected video with its preparation and upload state. */
data class VideoDraft(
    val source: Uri,
    val directory: File,
    var prepared: PreparedVideo? = null,
    var posterKey: String? = null,
    var uploaded: VideoMessagePayload? = null,
)
