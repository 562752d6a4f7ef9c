/*
 * Forwards a disconnect event to onDisconnected, unless the meeting is already closed.
 */
package com.belvetro.dev

internal class ByeCoroutine(
    private val owner: ArtcMeeting,
) {

    fun run() {
        owner.apply { if (closed) return; onDisconnected() }
    }
}
