/*
 * Applies LiveKit room events to the shared CallSession state. Each emitted value is cast to
 * RoomEvent and ignored while artc is set. Otherwise the code updates connection status and
 * notices. A disconnect cancels running jobs, releases screen sharing, stops CallService and
 * resets media flags. Every event that gets past the artc check ends with a participant refresh.
 */
package com.belvetro.dev

import android.content.Intent
import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class RoomEventCollector<T>(
    private val callSession: CallSession,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if the flow emits anything that is not a RoomEvent,
        // so T must be a RoomEvent type in practice.
        val event = value as RoomEvent

        // Room events are only handled while artc is unset.
        if (callSession.artc != null) return

        when (event) {
            is RoomEvent.Connected -> callSession.mutableState.update { it.copy(connection = "connected") }
            is RoomEvent.Reconnecting -> {
                // Cancelling the pending notice job keeps an earlier clear-timer from erasing the
                // reconnecting notice set below.
                callSession.noticeJob?.cancel()
                callSession.mutableState.update {
                    it.copy(
                        connection = "reconnecting",
                        reconnectNotice = "网络不稳定，正在重连…",
                    )
                }
            }
            is RoomEvent.Reconnected -> {
                callSession.noticeJob?.cancel()
                callSession.mutableState.update {
                    it.copy(
                        connection = "connected",
                        reconnectNotice = "已恢复",
                    )
                }
                // Retry when the room is connected after reconnect.
                callSession.resumePendingMic()
                // The notice is cleared after 1,500 ms. The job is stored so that a later
                // Reconnecting can cancel it before it wipes the newer notice.
                callSession.noticeJob = callSession.scope.launch {
                    delay(1_500)
                    callSession.mutableState.update { it.copy(reconnectNotice = null) }
                }
            }
            is RoomEvent.Disconnected -> {
                // Background jobs are cancelled before the state reset, so none of them can write
                // stale values after it.
                callSession.renewalJob?.cancel()
                callSession.microphoneJob?.cancel()
                callSession.audioStatsJob?.cancel()
                callSession.clearChat()
                callSession.shareJob?.cancel()
                callSession.releaseScreenShare()
                callSession.application.stopService(Intent(callSession.application, CallService::class.java))
                // The connection counts as lost only when the session did not leave intentionally.
                callSession.mutableState.update {
                    it.copy(
                        connection = "disconnected",
                        connectionLost = !callSession.intentionalLeave,
                        reconnectNotice = null,
                        microphonePublished = false,
                    )
                }
                // The disconnect notification is posted only for an unintended drop while the app
                // is in the background.
                if (!callSession.intentionalLeave && !callSession.state.value.appForeground) {
                    CallService.notifyDisconnected(callSession.application)
                }
            }
            else -> Unit
        }
        // This runs for unmatched event types too, but not when artc is set.
        callSession.refreshParticipants()
    }
}
