/*
 * Ignored once the meeting is closed; each recovery request is tagged subscribe_error.
 */
package com.belvetro.dev

/** Remote media failed; request recovery for every known screen. */
private fun ArtcMeeting.onSubscribeError() {
    if (closed) return
    screens.forEach { peer ->
        requestScreenRecovery(peer, "subscribe_error")
    }
}
