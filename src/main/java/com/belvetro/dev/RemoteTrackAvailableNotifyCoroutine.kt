/*
 * Updates a remote user's mic flag and screen status from the tracks they now publish.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine

internal class RemoteTrackAvailableNotifyCoroutine(
    private val owner: ArtcMeeting,
    private val uid: String,
    private val audio: AliRtcEngine.AliRtcAudioTrack,
    private val video: AliRtcEngine.AliRtcVideoTrack,
) {

    fun run() {
        owner.apply {
            if (closed) return
            remoteMics[uid] = this@RemoteTrackAvailableNotifyCoroutine.audio != AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo
            // screenTrack or both makes the screen available, while any other video holds it as
            // missing instead of forgetting it.
            if (video == ArtcMeeting.screenTrack || video == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) screenAvailable(uid) else holdMissingScreen(uid)
            changed()
        }
    }
}
