/*
 * Runs a call's screen share over either a LiveKit room or an ARTC meeting and publishes UI state
 * through a StateFlow. startSharing checks the guards, sets shareChanging, reads the display's
 * real pixel size, then hands off to startArtcSharing when an ArtcMeeting is set, or otherwise
 * sets LiveKit capture and publish defaults and launches a coroutine that creates, captures and
 * publishes a screencast track. On success both paths seed handoff with the sharers already
 * present and set sharing. On failure they call releaseScreenShare and store the error, and
 * shareChanging is always cleared in finally. stopSharing cancels shareJob and releases in a fresh
 * coroutine.
 */
package com.belvetro.dev

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import livekit.org.webrtc.RtpParameters

class CallSession(
    private val application: Application
) {
    private val diagnostics = DiagnosticLog(application)
    /**
     * SupervisorJob keeps one failed share coroutine from cancelling the scope, and Main.immediate
     * runs state updates at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var artc: ArtcMeeting? = null
    /**
     * Set once ArtcShareService has been started, so stopArtcShareService stops it at most once
     * per start.
     */
    private var artcShareService = false

    private val room: Room = LiveKit.create(application)

    private val mutableState = MutableStateFlow(RoomUiState())
    val state: StateFlow<RoomUiState> = mutableState.asStateFlow()

    private var shareJob: Job? = null
    /**
     * The window is 20 seconds, passed as 20000 ms.
     */
    private val handoff = ScreenShareHandoff(TimeUnit.SECONDS.toMillis(20))

    fun startSharing(data: Intent) {
        diagnostics.record("share_requested", "provider" to if (artc == null) "livekit" else "artc")
        // The request is still recorded above when it is rejected here. It returns silently when
        // not connected, while a change is in flight, when already sharing, or when the ARTC
        // credentials mark this user as a viewer.
        if (state.value.connection != "connected" || state.value.shareChanging || state.value.sharing || artc?.credentials?.viewer == true) return
        // A snapshot taken before shareChanging is set; disableSimulcast is read from it below.
        val state = state.value
        // Captured so that startArtcSharing can detect a line switch by comparing identity with
        // artc later.
        val currentArtc = artc
        mutableState.update {
            it.copy(
                shareChanging = true,
                shareError = null,
                error = null
            )
        }

        val metrics = DisplayMetrics()
        val windowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION") // Capture size follows the display's real pixel size.
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val (width, height) = screenShareSize(metrics.widthPixels, metrics.heightPixels)

        if (currentArtc != null) {
            startArtcSharing(currentArtc, data, width, height)
            return
        }

        // Simulcast layer of the given width, keeping the screen's aspect ratio.
        fun layer(size: Int, bitrate: Int, fps: Int) =
            CustomVideoPreset(VideoCaptureParameter(size, height * size / width, fps), VideoEncoding(bitrate, fps))

        room.setScreenShareTrackCaptureDefaults(
            LocalVideoTrackOptions(
                isScreencast = true,
                captureParams = VideoCaptureParameter(width, height, 24, false)
            )
        )
        // Layers keep the aspect ratio through integer division: a 1080x2400 screen gives 480x1066
        // at 350 kbps and 960x2133 at 500 kbps. Disabling simulcast leaves only the single 1.2
        // Mbps, 24 fps encoding.
        room.setScreenShareTrackPublishDefaults(
            VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(1_200_000, 24),
                simulcast = !state.disableSimulcast,
                videoCodec = "vp8",
                degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE,
                screenShareSimulcastLayers = if (state.disableSimulcast) emptyList() else listOf(
                    layer(480, 350_000, 24),
                    layer(960, 500_000, 20)
                )
            )
        )

        shareJob = scope.launch {
            try {
                val track = room.localParticipant.createScreencastTrack(mediaProjectionPermissionResultData = data)
                track.startCapture()
                publishLiveKitScreen(track)
                refreshParticipants()
            } catch (cause: CancellationException) {
                releaseScreenShare()
                throw cause
            } catch (cause: Exception) {
                releaseScreenShare()
                val message = cause.message ?: "屏幕共享失败"
                mutableState.update {
                    it.copy(sharing = false, error = message, shareError = message)
                }
            } finally {
                // Runs on every outcome, including cancellation, so the shareChanging guard in
                // startSharing admits the next request.
                mutableState.update { it.copy(shareChanging = false) }
            }
        }
    }

    private fun startArtcSharing(active: ArtcMeeting, data: Intent, width: Int, height: Int) {
        shareJob = scope.launch {
            try {
                ArtcShareService.start(application)
                // Set right after the start, before the identity check, so the flag is already
                // true if that check throws.
                artcShareService = true
                // The line may have changed while the service was starting.
                check(artc === active) { "线路已切换，请重新开始共享" }
                active.share(data, width, height)
                // elapsedRealtime is monotonic, so the handoff window does not depend on
                // wall-clock changes.
                handoff.start(active.screenUsers, SystemClock.elapsedRealtime())
                mutableState.update { it.copy(sharing = true) }
                refreshParticipants()
            } catch (cause: CancellationException) {
                releaseScreenShare()
                throw cause
            } catch (cause: Exception) {
                // Only the exception class name is recorded in diagnostics; the message goes to
                // the log and to the UI state.
                diagnostics.record("screen_share_failed", "kind" to cause.javaClass.simpleName)
                Log.w(TAG, "ARTC screen share failed: ${cause.javaClass.simpleName}: ${cause.message}")
                releaseScreenShare()
                val message = cause.message ?: "屏幕共享失败"
                mutableState.update {
                    it.copy(sharing = false, error = message, shareError = message)
                }
            } finally {
                mutableState.update { it.copy(shareChanging = false) }
            }
        }
    }

    private fun stopArtcShareService() {
        // Clearing the flag before stopping makes repeated calls return early.
        if (!artcShareService) return
        artcShareService = false
        ArtcShareService.stop(application)
    }

    private suspend fun publishLiveKitScreen(track: LocalScreencastVideoTrack) {
        val published = room.localParticipant.publishVideoTrack(
            track,
            VideoTrackPublishOptions(null, room.screenShareTrackPublishDefaults, Track.Source.SCREEN_SHARE)
        )
        // A false result throws IllegalStateException, which the caller's Exception branch turns
        // into shareError.
        check(published) { "屏幕共享发布失败" }
        // Screen shares that remote participants already had before ours was published.
        val existingSharerSids = room.remoteParticipants.values.flatMap { participant ->
            participant.trackPublications.values
                .filter { it.source == Track.Source.SCREEN_SHARE }
                .map { it.sid }
        }.toSet()
        // Duplicate SIDs collapse in the set. The set is empty when no remote participant is
        // sharing.
        handoff.start(existingSharerSids, SystemClock.elapsedRealtime())
        mutableState.update {
            // sharing reflects whether a screen-share publication actually exists, rather than
            // being set to true outright.
            it.copy(sharing = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) != null)
        }
    }

    fun stopSharing() {
        diagnostics.record("share_stop_requested")
        // The cancelled job also runs releaseScreenShare in its cancellation branch, separately
        // from the coroutine launched below.
        shareJob?.cancel()
        scope.launch {
            try {
                releaseScreenShare()
            } catch (cause: Exception) {
                mutableState.update {
                    it.copy(error = cause.message ?: "停止共享失败")
                }
            }
        }
    }

    private companion object {
        private const val TAG = "TongpingCall"
    }
}
