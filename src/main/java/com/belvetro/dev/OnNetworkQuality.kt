/*
 * Converts the local user's uplink and downlink quality into a connection quality and reports it.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine

import io.livekit.android.room.participant.ConnectionQuality

private fun ArtcMeeting.onNetworkQuality(
    uid: String?,
    up: AliRtcEngine.AliRtcNetworkQuality,
    down: AliRtcEngine.AliRtcNetworkQuality,
) {
    // A null or empty uid means the local user; others are ignored.
    if (closed || !uid.isNullOrEmpty() && uid != identity) return
    // The worse of uplink and downlink decides the reported quality.
    quality = when (maxOf(up.value, down.value)) {
        0 -> ConnectionQuality.EXCELLENT
        1 -> ConnectionQuality.GOOD
        // Up 1 and down 3 give 3, hence POOR.
        2,
        3,
        4,
        -> ConnectionQuality.POOR
        5 -> ConnectionQuality.LOST
        else -> ConnectionQuality.UNKNOWN
    }
    changed()
}
