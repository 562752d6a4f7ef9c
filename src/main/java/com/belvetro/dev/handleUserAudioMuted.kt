/*
 * Stores whether a remote user's microphone is live, then signals a change.
 */
package com.belvetro.dev

private suspend fun ArtcMeeting.handleUserAudioMuted(
    uid: String,
    muted: Boolean,
) {
    if (closed) return
    remoteMics[uid] = !muted
    changed()
}
