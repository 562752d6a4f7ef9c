/*
 * Forwards an expired-auth event to onAuthExpired, unless the meeting is already closed.
 */
package com.belvetro.dev

internal class AuthInfoExpiredCoroutine(
    private val owner: ArtcMeeting,
) {

    fun run() {
        owner.apply { if (closed) return; onAuthExpired() }
    }
}
