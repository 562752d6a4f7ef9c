/*
 * Stand-in for the LiveKit Android client's data stream send options.
 */
package io.livekit.android.room.datastream

data class StreamTextOptions(val topic: String = "")

data class StreamBytesOptions(
    val topic: String = "",
    val mimeType: String = "application/octet-stream",
    val totalSize: Long? = null,
)
