/*
 * Reports a stop only for the current capture of an open meeting.
 */
package com.belvetro.dev

private suspend fun ArtcMeeting.notifyShareStopped(stopped: ArtcScreenCapture) {
    if (!closed && capture === stopped) onShareStopped()
}
