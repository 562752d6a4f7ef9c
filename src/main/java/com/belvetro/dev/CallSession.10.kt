/*
 * Keeps one call session's UI state in a StateFlow and runs the meeting behind it, using a native
 * ARTC meeting when possible and a LiveKit room when ARTC fails. Rejoining stops the ARTC jobs,
 * the screen share and the meeting, then enters the room again with the state it had before. The
 * fallback path asks the token service for LiveKit credentials and connects the room. Microphone
 * taps go through the micChanging, micCancelling and micQueued flags, so each tap is queued,
 * reversed or dropped rather than stacked. Results apply only while chatEpoch still matches its
 * value when the request began.
 */
package com.belvetro.dev

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallSession {
    /**
     * Context used for the RECORD_AUDIO permission check.
     */
    internal val application: Application
    /**
     * Scope that launches the microphone coroutines, including the one stored in microphoneJob.
     */
    internal val scope: CoroutineScope
    internal val service: TokenService
    internal val diagnostics: DiagnosticLog

    /** Backing store of the room state. */
    internal val mutableState: MutableStateFlow<RoomUiState>
    /** Read-only view of the room state. */
    val state: StateFlow<RoomUiState>

    /** LiveKit room used when ARTC is unavailable. */
    private val room: Room
    /** Native ARTC meeting; null while LiveKit is in use. */
    internal var artc: ArtcMeeting?
    internal var shareJob: Job?
    /** Credentials of the current meeting, needed to rejoin it. */
    internal var meetingAuthorization: MeetingAuthorization?
    internal var renewalJob: Job?
    /** Coroutine running the latest microphone change. */
    internal var microphoneJob: Job?
    internal var audioStatsJob: Job?
    private var providerJob: Job?
    /**
     * Tears down the current ARTC meeting and enters the room again with the
     * state it had before.
     */
    internal fun rejoinCurrentArtc() {
        // Only a live ARTC meeting can be rejoined, so nothing happens while LiveKit is in use.
        val staleArtc = artc ?: return
        // Taken before the fields are cleared below, so enterRoom gets the values from before the
        // rejoin.
        val resuming = state.value
        if (!resuming.inMeeting) return
        // Without credentials the meeting cannot be rejoined.
        val authorization = meetingAuthorization
        if (authorization == null) {
            disconnectedArtc("入会凭据已过期，请重新加入", true)
            return
        }
        // Jobs are cancelled before the meeting closes so none of them keep acting on the stale
        // ARTC instance.
        renewalJob?.cancel()
        providerJob?.cancel()
        microphoneJob?.cancel(); audioStatsJob?.cancel(); shareJob?.cancel()
        releaseScreenShare()
        // Cleared before close, so any check of artc during teardown already sees no ARTC meeting.
        artc = null
        staleArtc.close()
        mutableState.update {
            it.copy(
                connecting = true,
                status = "正在重新连接会议…",
                connection = "disconnected",
                participants = emptyList(),
                remoteShare = null,
                localShare = null,
            )
        }
        enterRoom(resuming)
    }

    /// Closes the failed ARTC meeting and connects the LiveKit room instead.
    internal suspend fun fallBackToLiveKit(base: String, code: String, failure: Throwable): ArtcMeeting? {
        Log.w(TAG, "ARTC unavailable, using LiveKit: ${failure.javaClass.simpleName}")
        val failedArtc = artc
        // Cleared before close, so LiveKit mode holds even if closing throws.
        artc = null
        if (failedArtc != null) {
            try {
                failedArtc.close()
            } catch (e: Exception) {
                Log.w(TAG, "ARTC cleanup failed: ${e.javaClass.simpleName}")
            } catch (e: LinkageError) {
                Log.w(TAG, "ARTC library unavailable during cleanup")
            }
        }
        // Passes the current meeting token when there is one. The cast throws ClassCastException
        // unless the service answers with a LiveKit response.
        val livekitToken = service.join(
            base,
            code,
            meetingAuthorization?.token,
            true,
        ) as JoinResponse.LiveKit
        // Stored so a later rejoin has credentials for this meeting.
        rememberCredentials(base, code, livekitToken)
        room.connect(livekitToken.livekitUrl, livekitToken.token)
        // Always null, which matches artc being cleared above.
        return null
    }

    fun toggleMicrophone() {
        val state = state.value
        // An ARTC viewer can never change the microphone.
        if (!state.canToggleMicrophone || artc?.credentials?.viewer == true) return
        // A request that is already being cancelled is left to finish.
        if (state.micCancelling) return
        if (state.micChanging) {
            // Turn the microphone back off once the running request is done.
            if (state.muted) {
                // Captured so that, if the epoch changes while the coroutine waits, the join is
                // skipped.
                val request = chatEpoch
                val previous = microphoneJob
                mutableState.update {
                    it.copy(
                        micCancelling = true,
                    )
                }
                scope.launch {
                    try {
                        // Waits for the running request, so the mute runs after it instead of
                        // racing it.
                        if (request == chatEpoch) previous?.join()
                        changeMicrophone(false)
                    } finally {
                        if (request == chatEpoch &&
                            microphoneJob === coroutineContext[Job]) {
                            mutableState.update { it.copy(micCancelling = false) }
                        }
                    }
                }
            }
            return
        }
        // A second tap cancels the queued unmute.
        if (state.micQueued) {
            mutableState.update { it.copy(micQueued = false) }
            return
        }
        // Unmuting needs the RECORD_AUDIO permission.
        val denied = state.muted && !hasMicPermission()
        if (denied) {
            microphoneDenied()
            return
        }

        // While reconnecting, the unmute waits until the connection is back.
        if (state.muted && state.connection == "reconnecting") {
            mutableState.update {
                it.copy(
                    micQueued = true,
                    error = "网络恢复后开麦，点按钮可取消",
                )
            }
            return
        }
        // Here muted=true gives activate=true, which unmutes, and muted=false mutes.
        changeMicrophone(state.muted)
    }

    internal fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /// Runs a queued unmute once the connection is back, if the permission
    /// is still granted.
    internal fun resumePendingMic() {
        val current = state.value
        // Returns early while the connection is still "reconnecting", so this needs calling again
        // once it is "connected".
        if (!current.micQueued || current.connection != "connected") return
        mutableState.update { it.copy(micQueued = false) }
        if (hasMicPermission()) changeMicrophone(true) else microphoneDenied()
    }

    internal fun changeMicrophone(activate: Boolean) {
        val request = chatEpoch
        mutableState.update {
            it.copy(
                micChanging = true,
            )
        }
        // The new job replaces microphoneJob. Any earlier job is not cancelled here.
        microphoneJob = scope.launch {
            val provider = if (artc == null) "livekit" else "artc"
            diagnostics.record("mic_request", "provider" to provider, "active" to activate)
            try {
                try {
                    setMicrophone(activate)
                    // A result that arrives after the chat epoch changed is ignored.
                    if (request == chatEpoch) {
                        mutableState.update { it.copy(muted = !activate, microphoneOn = activate) }
                        diagnostics.record("mic_result", "provider" to provider, "active" to activate, "status" to "confirmed")
                        refreshParticipants()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    diagnostics.record("mic_result", "provider" to provider, "active" to activate, "status" to "failed", "reason" to error.javaClass.simpleName)
                    if (request == chatEpoch) {
                        showToast(
                            if (activate) "麦克风未开启，请检查权限后点解除静音重试"
                            else "麦克风静音失败，请重试",
                        )
                    }
                }
            } finally {
                // A mute always clears both flags. An unmute clears them only when no cancel is
                // pending, so while micCancelling is true the queued mute's own completion resets
                // the flags.
                if (request == chatEpoch && (!activate || !state.value.micCancelling)) {
                    mutableState.update {
                        it.copy(micChanging = false, micCancelling = false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Log tag for the ARTC fallback messages.
         */
        private const val TAG = "TongpingCall"
    }
}
