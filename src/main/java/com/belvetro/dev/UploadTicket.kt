/*
 * Groups a target URL, a key and string fields for one upload.
 */
package com.belvetro.dev

import okhttp3.HttpUrl

data class UploadTicket(
    val url: HttpUrl,
    val key: String,
    val fields: Map<String, String>,
)
