/*
 * Waits four seconds, then keeps or forgets the peer's screen and always reports the change.
 */
package com.belvetro.dev

import kotlinx.coroutines.delay

/**
 * Confirms a disappearance after a short delay: keeps the screen if the peer is still a media peer
 * sharing its screen, otherwise forgets it.
 */
private suspend fun ArtcMeeting.recheckMissingScreen(id: String) {
    delay(4_000)
    // The meeting may have closed during the wait, so no state is touched.
    if (closed) return

    // Missing user info counts as not sharing.
    val active = id in presence.mediaPeers && engine.getUserInfo(id)?.isHasScreenSharing == true
    if (active) {
        screenAvailable(id)
    } else {
        forgetScreen(id, "publication_ended")
    }
    changed()
}
