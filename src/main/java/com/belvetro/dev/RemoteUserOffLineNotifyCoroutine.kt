/*
 * Removes a user who went offline from media peers and remote mics, then signals a change.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine

internal class RemoteUserOffLineNotifyCoroutine(
    private val owner: ArtcMeeting,
    private val uid: String,
    private val offlineReason: AliRtcEngine.AliRtcUserOfflineReason,
) {

    fun run() {
        owner.apply {
            if (closed) return
            presence.mediaPeers.remove(uid)
            // A dropped user's screen is only held as missing, while any other reason forgets it
            // as participant_left.
            if (offlineReason == AliRtcEngine.AliRtcUserOfflineReason.AliRtcUserOfflineDropped) holdMissingScreen(uid) else forgetScreen(uid, "participant_left")
            remoteMics.remove(uid)
            changed()
        }
    }
}
