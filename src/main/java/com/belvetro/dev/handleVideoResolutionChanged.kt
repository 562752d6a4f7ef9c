/*
 * Updates the stored screen size when the screen-share track reports a nonzero resolution; other
 * tracks are ignored.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine

private suspend fun ArtcMeeting.handleVideoResolutionChanged(
    track: AliRtcEngine.AliRtcVideoTrack,
    width: Int,
    height: Int,
    uid: String,
) {
    if (closed || track != ArtcMeeting.screenTrack) return
    if (width > 0 && height > 0) updateScreenSize(uid, width, height)
}
