/*
 * Applies one change in the subscribe state of a remote user's screen stream to the owning
 * ArtcMeeting, and does nothing once it is closed.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine

internal class ScreenShareSubscribeStateChangedCoroutine(
    private val owner: ArtcMeeting,
    private val oldState: AliRtcEngine.AliRtcSubscribeState,
    private val newState: AliRtcEngine.AliRtcSubscribeState,
    private val uid: String,
) {

    fun run() {
        owner.apply {
            if (closed) return
            // Records whether the screen was shown (tracked in screens with a receiver view)
            // before this change alters any state.
            diagnostics.record("screen_subscribe", "from" to oldState.name, "to" to newState.name, "active" to (uid in screens && receivers[uid]?.view != null))
            if (newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribing) subscribing.add(uid) else subscribing.remove(uid)
            if (newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsNoSubscribe || newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribeIdle) {
                unsubscribeAcks[uid]?.complete(Unit)
                // Only a drop from subscribed counts as a lost subscription, so the receiver is
                // told and the first picture is watched for again.
                if (oldState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed && uid in screens) { receivers[uid]?.subscriptionLost(); watchFirstPicture(uid) }
            }
            if (newState == AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed) {
                if (engine.getUserInfo(uid)?.isHasScreenSharing == true) screenAvailable(uid)
                // changed() runs on every subscribed state, whether or not the uid is in screens.
                if (uid in screens) recoverSubscribedCanvas(uid); changed()
                if (uid in screens) watchFirstPicture(uid)
            } else if (uid in screens) requestScreenRecovery(uid, "subscription")
        }
    }
}
