/*
 * Fetches a provider for a call and defines chat media kinds. Each kind checks storage keys
 * against its own full-match pattern.
 */
package com.belvetro.dev

/**
 * The meeting token is passed when authorization is set, and null is passed otherwise.
 */
internal suspend fun fetchProvider(session: CallSession, base: String, code: String): String =
    session.service.provider(base, code, session.meetingAuthorization?.token)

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
