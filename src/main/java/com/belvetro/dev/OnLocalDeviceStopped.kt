/*
 * Calls onShareStopped only while the meeting is open and sharing.
 */
package com.belvetro.dev

/** Reports that a running screen share was stopped by the local device. */
private fun ArtcMeeting.onLocalDeviceStopped() {
    if (!closed && sharing) onShareStopped()
}
