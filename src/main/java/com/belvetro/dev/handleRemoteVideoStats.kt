/*
 * Feeds remote video statistics into the matching receiver, updating screen size and decode
 * progress for known users while the meeting is open and in the foreground.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine

private suspend fun ArtcMeeting.handleRemoteVideoStats(
    stats: AliRtcEngine.AliRtcRemoteVideoStats,
) {
    if (closed || !foreground) return
    val receiver = receivers[stats.userId] ?: return
    if (stats.width > 0 && stats.height > 0 && stats.decodeFps > 0) {
        updateScreenSize(stats.userId, stats.width, stats.height)
        receiver.videoDecoded()
    }
    // If frames decode but never appear on a visible view, screen recovery is requested.
    if (receiver.view?.isShown == true && receiver.decodedWithoutPresentation(stats.decodeFps)) {
        requestScreenRecovery(stats.userId, "decode_no_render")
    }
}
