/*
 * Completes micPublished, when it is set, once the first audio packet is sent, unless the meeting
 * is closed.
 */
package com.belvetro.dev

internal class FirstAudioPacketSentCoroutine(
    private val owner: ArtcMeeting,
) {

    fun run() {
        owner.apply { if (!closed) micPublished?.complete(Unit) }
    }
}
