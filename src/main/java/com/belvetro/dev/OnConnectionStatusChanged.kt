/*
 * Tracks media readiness from engine connection changes, recovers known screens once connected,
 * and treats a failed status as a disconnection.
 */
package com.belvetro.dev

import android.os.SystemClock

import com.alivc.rtc.AliRtcEngine

private fun ArtcMeeting.onConnectionStatusChanged(
    reason: AliRtcEngine.AliRtcConnectionStatusChangeReason,
    status: AliRtcEngine.AliRtcConnectionStatus,
) {
    if (closed) return
    // A heartbeat timeout before the join completes, on the network used to join, is logged as a
    // signaling timeout.
    if (
        !joined.isCompleted &&
        reason == AliRtcEngine.AliRtcConnectionStatusChangeReason.AliRtcConnectionSignalingHeartbeatTimeout &&
        connectivity?.activeNetwork?.networkHandle == joinNetwork
    ) {
        ArtcMeeting.transportHistory.signalingTimedOut(joinNetwork, SystemClock.elapsedRealtime())
    }
    val wasReady = mediaReady
    // Resuming screen checks only applies when media was not ready before and the join has
    // finished.
    val readyForFirstJoin = !wasReady && joined.isCompleted
    // Any status other than Connected clears readiness.
    mediaReady = status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected
    if (mediaReady) {
        // Once media is connected, request recovery for every known screen.
        refreshMediaPeers()
        screens.forEach { peer ->
            if (readyForFirstJoin && foreground) resumeScreenChecks(peer)
            requestScreenRecovery(peer, "connected")
        }
    }
    if (status == AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed) onDisconnected()
    else changed()
}
