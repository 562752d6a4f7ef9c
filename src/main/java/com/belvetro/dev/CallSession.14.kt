/*
 * Holds everything one call owns: the LiveKit room, an optional ArtcMeeting, the screen-share
 * track and its frame repeater, several background jobs, and the meeting authorization. Changes
 * are pushed to the shared RoomUiState flow. Leaving tears these down in a fixed order: cancel
 * jobs, release the share, close the meeting, disconnect the room, stop CallService, then reset
 * the UI state.
 */
package com.belvetro.dev

import android.app.Application
import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalScreencastVideoTrack
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CallSession(
    application: Application,
    private val room: Room,
    private val mutableState: MutableStateFlow<RoomUiState>
) {
    private val application: Application = application
    private var artc: ArtcMeeting? = null
    private var screenTrack: LocalScreencastVideoTrack? = null
    private var frameRepeater: FrameRepeatProcessor? = null
    private var shareJob: Job? = null
    private var renewalJob: Job? = null
    private var microphoneJob: Job? = null
    private var audioStatsJob: Job? = null
    private var noticeJob: Job? = null
    private var joinJob: Job? = null
    private var providerJob: Job? = null
    private var meetingAuthorization: MeetingAuthorization? = null
    private var remoteShareSid: String? = null
    private var intentionalLeave = false

    private companion object

    private data class MeetingAuthorization(
        val base: String,
        val code: String,
        val token: String,
    )

    private data class MediaCredentials(
        val baseUrl: String,
        val token: String,
    )

    private class ImageTooLarge : Exception()

    /**
     * The track is captured and its field nulled first, so a second call finds nothing to stop.
     * The finally block still stops the share service, stops and disposes the track, and clears
     * sharing, even when stopSharing or unpublishTrack throws.
     */
    private fun releaseScreenShare() {
        val track = screenTrack
        screenTrack = null
        frameRepeater?.close()
        frameRepeater = null
        try {
            // A meeting handles its own share; otherwise the track is unpublished from the room directly.
            val meeting = artc
            if (meeting != null) {
                meeting.stopSharing()
            } else {
                track?.let {
                    // stopOnUnpublish is false because the track is stopped and disposed
                    // explicitly in the finally block below.
                    room.localParticipant.unpublishTrack(it, stopOnUnpublish = false)
                }
            }
        } finally {
            stopArtcShareService()
            // The nested try makes dispose run even if stop throws.
            try {
                track?.stop()
            } finally {
                track?.dispose()
            }
            mutableState.update {
                it.copy(
                    sharing = false,
                )
            }
        }
    }

    fun leaveRoom() {
        microphoneJob?.cancel()
        audioStatsJob?.cancel()
        intentionalLeave = true
        noticeJob?.cancel()
        clearChat()
        renewalJob?.cancel()
        meetingAuthorization = null
        joinJob?.cancel()
        providerJob?.cancel()
        shareJob?.cancel()
        // This must run before artc is closed and nulled, so an active meeting still ends its own
        // share through stopSharing.
        releaseScreenShare()
        artc?.close()
        artc = null
        room.disconnect()
        application.stopService(Intent(application, CallService::class.java))
        remoteShareSid = null
        // The reset also clears errors, the reply target and the participant list, so stale values
        // from this call are not shown afterwards.
        mutableState.update {
            it.copy(
                connected = false,
                connecting = true,
                connectionState = "disconnected",
                reconnecting = false,
                micEnabled = false,
                cameraEnabled = false,
                rawKeyActive = false,
                simpleActiveKeyId = null,
                participants = emptyList(),
                remoteStageVideoId = null,
                screenName = null,
                systemMicEnabled = false,
                sharing = false,
                replyTarget = null,
                error = null,
                shareError = null,
            )
        }
    }

    fun adminLogin(key: String) {
    }

    private fun adminAction(action: suspend (String) -> Unit) {
    }
}
