package com.belvetro.dev

// Chat media kinds: each has a wire name, MIME type, size cap and an accepted
// key form of rooms/<room>/<id>.<extension>.
enum class ChatMediaKind(val wireName: String, val mime: String,
                                  val maxBytes: Long, extension: String) {
    VIDEO("video", "video/mp4", 200L * 1_048_576, "mp4"),
    POSTER("poster", "image/jpeg", 512L * 1024, "jpg");

    // The pattern is built once per constant from its extension. For example, VIDEO accepts
    // rooms/a1/b_2.mp4 but rejects rooms/a/b/c.mp4 and rooms/a/b.jpg.
    private val keyPattern =
        Regex("rooms/[A-Za-z0-9_-]+/[A-Za-z0-9_-]+\\.$extension")
    fun accepts(key: String): Boolean = keyPattern.matches(key)
}
