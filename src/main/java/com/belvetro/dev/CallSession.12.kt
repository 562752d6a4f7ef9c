/*
 * Watches an ARTC meeting from the main thread and moves the call onto the LiveKit room once the
 * provider reports "livekit" or the meeting's downgrade has completed. watchProvider loops while
 * artc still refers to the same meeting, checking solo time, polling the provider, then spending
 * the rest of a 5-second slot in watchSolo. switchToLiveKit records sharing and microphone flags
 * before tearing down ARTC state, then rejoins and reconnects. Only the microphone is restored
 * automatically; sharing must be restarted by the user.
 */
package com.belvetro.dev

import android.os.SystemClock
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// This excerpt of CallSession covers the provider watch loop and the switch to the LiveKit room.
// Members declared in other parts of the class that this code uses:
//   fun showToast(text: String)
//   fun rememberCredentials(base: String, code: String, credentials: JoinResponse)
//   private suspend fun setMicrophone(enabled: Boolean)
//   fun refreshParticipants()
//   fun disconnectedArtc(message: String, flag: Boolean = false)
//   private fun stopArtcShareService()
//   fun leaveRoom()
class CallSession() {
    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mutableState = MutableStateFlow(RoomUiState())
    val state: StateFlow<RoomUiState> = mutableState.asStateFlow()
    private val room: Room = RoomProvider.create()
    private val service = TokenService()
    private var meetingAuthorization: MeetingAuthorization? = null
    private var microphoneJob: Job? = null
    private var shareJob: Job? = null
    private var providerJob: Job? = null
    private var artcShareService: Boolean = false

    private var artc: ArtcMeeting? = null

    // Polls the room's provider roughly every 5 seconds while this ARTC meeting stays active.
    fun watchProvider(base: String, code: String, active: ArtcMeeting) {
        providerJob = scope.launch {
            // This is an identity check, so the loop ends on the next pass once artc is replaced
            // or set to null, as switchToLiveKit does.
            while (artc === active) {
                val started = SystemClock.elapsedRealtime()
                active.soloSince?.let { since ->
                    if (started - since >= 5 * 60 * 1000L) {
                        disconnectedArtc("会议只剩你一人超过 5 分钟，已自动退出"); return@launch
                    }
                }
                try {
                    // A completed downgrade skips the network call. A fetch that takes longer than
                    // 3 s yields null, which causes no switch.
                    val provider = if (active.downgrade.isCompleted) "livekit"
                    else withTimeoutOrNull(3_000) { service.fetchProvider(base, code) }
                    if (provider == "livekit" && artc === active) {
                        switchToLiveKit(base, code, active)
                        return@launch
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: TokenServiceException) {
                    if (error.status == 404) { disconnectedArtc("会议已过期"); return@launch }
                } catch (_: Exception) {
                    // Other failures are retried on the next poll.
                }
                // If the poll took 1,200 ms, watchSolo gets 3,800 ms. A poll longer than 5,000 ms
                // gives 0, so the next pass starts at once.
                withTimeoutOrNull((5_000L - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0)) { watchSolo(active) }
            }
        }
    }

    private suspend fun switchToLiveKit(base: String, code: String, active: ArtcMeeting) {
        // These are read before the state update below clears sharing.
        val resumeSharing = state.value.sharing || artcShareService
        val resumeMicrophone = state.value.microphonePublished && !state.value.muted
        microphoneJob?.cancel()
        mutableState.update { it.copy(loadingMessage = "正在切换线路…", connectionQuality = "reconnecting", sharing = false, error = null, transferMessage = null) }
        shareJob?.cancel()
        artc = null
        active.close()
        stopArtcShareService()
        try {
            // A join result of any other variant fails the cast, and the outer catch then leaves
            // the room.
            val next = service.join(base, code, meetingAuthorization?.token) as JoinResponse.LiveKit
            rememberCredentials(base, code, next)
            room.connect(next.livekitUrl, next.token)
            var microphoneRestored = false
            if (resumeMicrophone) {
                try {
                    setMicrophone(true)
                    microphoneRestored = true
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    showToast("已切换线路，请重新开启麦克风")
                }
            }
            // The microphone counts as published only if it was actually re-enabled. Otherwise the
            // user is shown as muted.
            mutableState.update { it.copy(muted = !microphoneRestored, microphonePublished = microphoneRestored) }
            mutableState.update { it.copy(loadingMessage = null, connectionQuality = "connected") }
            if (resumeSharing) showToast("线路已切换，请重新点击“开始直播”继续共享屏幕")
            refreshParticipants()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            leaveRoom()
            mutableState.update { it.copy(statusMessage = "线路切换失败，请重新加入会议") }
        }
    }

}
