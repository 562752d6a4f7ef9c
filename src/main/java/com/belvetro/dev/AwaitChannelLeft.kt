/*
 * Suspends the caller until the meeting's channelLeft deferred completes.
 */
package com.belvetro.dev

private suspend fun ArtcMeeting.awaitChannelLeft() {
    channelLeft.await()
}
