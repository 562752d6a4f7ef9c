/*
 * Runs one meeting and publishes its audio, participant and screen-share state as RoomUiState
 * through a StateFlow. Each operation goes to the ArtcMeeting when artc is set and to the LiveKit
 * Room otherwise. Both refresh paths follow the same steps: yield the local share if handoff says
 * so, keep the share already shown when it still exists, then write participants and the share
 * into mutableState. The audio diagnostics loop and the disconnect handler read the same state
 * fields to decide when to stop.
 */
package com.belvetro.dev

import android.app.Application
import android.os.SystemClock
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallSession private constructor(
    private val application: Application,
    private val scope: CoroutineScope,
    private val mutableState: MutableStateFlow<RoomUiState>,
    private val diagnostics: DiagnosticLog,
    internal var artc: ArtcMeeting?,
    val room: Room,
    internal var audioStatsJob: Job?,
    private val handoff: ScreenShareHandoff,
    private var remoteShareSid: String?,
    private val audioDiagnostics: CallAudioDiagnostics,
    internal var meetingAuthorization: MeetingAuthorization?
) {
    /**
     * Read-only view; every write in this class goes through mutableState.update.
     */
    val state: StateFlow<RoomUiState> = mutableState.asStateFlow()

    private companion object

    private suspend fun setMicrophone(enabled: Boolean) {
        // When artc is set, the LiveKit call is skipped entirely.
        artc?.let { it.microphone(enabled); return }
        // check throws IllegalStateException if LiveKit reports that the toggle failed.
        check(room.localParticipant.setMicrophoneEnabled(enabled))
    }

    internal fun startAudioDiagnostics() {
        // Cancelling the previous job first keeps a single sampling loop running when this is
        // called again.
        audioStatsJob?.cancel()
        audioDiagnostics.reset()
        audioStatsJob = scope.launch {
            // The condition is tested only after each 15 s delay, so one extra wait can pass after
            // the meeting ends.
            while (state.value.inMeeting && !state.value.connectionLost) {
                val meeting = artc
                if (meeting != null) {
                    meeting.sampleAudio()
                } else {
                    // Captured before the asynchronous stats requests so that callbacks arriving
                    // after chatEpoch changes are dropped.
                    val generation = chatEpoch
                    val currentOutput = room.audioSwitchHandler?.selectedAudioDevice?.javaClass?.simpleName
                    audioDiagnostics.output("livekit", currentOutput)
                    // Stats arriving after the meeting ended or switched to ARTC are ignored.
                    room.getPublisherRTCStats { if (state.value.inMeeting && generation == chatEpoch && artc == null) audioDiagnostics.webRtcStats(it, true) }
                    room.getSubscriberRTCStats { if (state.value.inMeeting && generation == chatEpoch && artc == null) audioDiagnostics.webRtcStats(it, false) }
                }
                delay(15_000L)
            }
        }
    }

    fun toggleSpeaker() {
        if (artc != null) {
            // Errors from ARTC become a toast, not a crash.
            runCatching { artc?.toggleSpeaker() }
                .onFailure { showToast("当前设备不支持此音频输出") }
            return
        }
        // Without an audio switch handler the toggle does nothing and shows no message.
        val handler = room.audioSwitchHandler ?: return
        val target = handler.availableAudioDevices
            .firstOrNull { if (state.value.speaker) it is AudioDevice.Earpiece else it is AudioDevice.Speakerphone }
        if (target == null) {
            mutableState.update { it.copy(toast = "当前设备不支持此音频输出") }
            return
        }
        handler.selectDevice(target)
    }

    internal fun refreshParticipants() {
        if (artc != null) { refreshArtc(); return }
        val shares = room.remoteParticipants.values
            .flatMap { p -> p.trackPublications.values.filter { it.source == Track.Source.SCREEN_SHARE }.map { p to it } }
        // Uses SystemClock.elapsedRealtime, which is monotonic, so wall-clock changes do not
        // affect the handoff timing.
        if (state.value.sharing && handoff.shouldYield(
                room.localParticipant.identity?.value.orEmpty(),
                shares.associate { it.second.sid to (it.first.identity?.value.orEmpty()) }, SystemClock.elapsedRealtime()
            )
        ) {
            stopSharing()
            showToast("对方开始共享，你的共享已结束")
        }
        // The share already shown wins while it still exists; otherwise the last one is chosen.
        // With no shares, remoteShareSid becomes null.
        val selected = shares.firstOrNull { it.second.sid == remoteShareSid } ?: shares.lastOrNull()
        remoteShareSid = selected?.second?.sid
        mutableState.update { s ->
            s.copy(
                participants = (listOf(room.localParticipant) + room.remoteParticipants.values).map { p ->
                    MeetingParticipant(p.identity?.value ?: p.sid.value, p.displayName(), p == room.localParticipant, !p.isMicrophoneEnabled(), p.isSpeaking)
                },
                connectionQuality = room.localParticipant.connectionQuality,
                sharedTrack = selected?.second?.track as? VideoTrack,
                sharedScreen = null,
                sharerName = selected?.first?.displayName()
            )
        }
    }

    internal fun refreshArtc() {
        val meeting = artc ?: return
        val users = meeting.screenUsers
        // ARTC screen users serve as both key and identity, so the map pairs each one with itself.
        if (state.value.sharing && handoff.shouldYield(meeting.identity, users.associateWith { it }, SystemClock.elapsedRealtime())) {
            stopSharing()
            showToast("对方开始共享，你的共享已结束")
        }
        val visible = meeting.selectedScreen(remoteShareSid)
        remoteShareSid = visible
        mutableState.update { cur ->
            val connection = when {
                // Outside a meeting the connection label stays as it was.
                !cur.inMeeting -> cur.connection
                meeting.ready -> "connected"
                else -> "reconnecting"
            }
            // Chat readiness is tracked apart from the media connection.
            val chatConnection = cur.inMeeting && !meeting.chatReady
            cur.copy(
                connection = connection,
                notice = when {
                    // A media reconnect takes priority over the chat notice.
                    connection == "reconnecting" -> "网络不稳定，正在重连…"
                    chatConnection -> "聊天连接中断，正在重连…"
                    else -> null
                },
                sharerName = visible?.let { meeting.name(it) },
                participants = meeting.participants(cur.muted), speaker = meeting.speaker,
                connectionQuality = meeting.quality, sharedTrack = null, sharedScreen = visible?.let { meeting.screen(it) }
            )
        }
        resumePendingMic()
    }

    internal fun disconnectedArtc(message: String, unexpected: Boolean = false) {
        diagnostics.record("artc_disconnected", "unexpected" to unexpected)
        // The event is logged even when ignored; repeated calls after leaving change nothing more.
        if (artc == null || !state.value.inMeeting) return
        // Read before leaveRoom() so the value from before teardown is used.
        val appForeground = state.value.appForeground
        // Keep the authorization across leaveRoom() after an unexpected drop.
        val preserved = meetingAuthorization
        leaveRoom()
        // Only unexpected drops restore the authorization; an expected disconnect keeps whatever
        // leaveRoom() left.
        if (unexpected) meetingAuthorization = preserved
        mutableState.update { it.copy(connectionLost = unexpected, reconnectRequired = unexpected, error = message) }
        // The service notification is raised only when the app was in the background.
        if (!appForeground) CallService.notifyDisconnected(application)
    }

}
