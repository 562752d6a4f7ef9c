/*
 * Owns one LiveKit room for a call and exposes its UI state as a StateFlow, which every writer
 * updates through a compare-and-set retry loop. The init block wires the room: an audio-device
 * listener mirrors the speakerphone choice into state, and three chat stream handlers label each
 * sender and hand the stream to a receiver on the scope. A long-lived coroutine feeds room events
 * to collectRoomEvents. Foreground changes go to diagnostics and to any ArtcMeeting, and only then
 * into state.
 */
package com.belvetro.dev

import android.app.Application

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalScreencastVideoTrack

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class CallSession(application: Application) {
    private val application: Application = application
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate runs
     * launched work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val service = TokenService()
    private var joinJob: Job? = null
    private var providerJob: Job? = null
    private var audioStatsJob: Job? = null
    /**
     * The parent is the scope's job, so cancelling the scope also cancels video receivers, while
     * this job can cancel them as a group without touching other coroutines.
     */
    private var videoJob: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
    private val videoSendLock = Mutex()
    private val videoDrafts = mutableMapOf<String, VideoDraft>()
    private val adminCredentials: EncryptedTokenStore? = null
    private var adminToken: String? = null
    private val hostCredentials = HostCredentialStore(application)
    /**
     * Read once at construction, and its presence sets hasHostControlToken in the initial state.
     */
    private var hostToken: String? = hostCredentials.readToken()
    private val handoff = ScreenShareHandoff()
    /**
     * Construction throws ClassCastException unless the application is a ScreenShareApplication.
     */
    private val diagnostics = (application as ScreenShareApplication).diagnostics
    private val audioDiagnostics = CallAudioDiagnostics(application, diagnostics)
    /**
     * Mode 0 is Context.MODE_PRIVATE for the diagnostic_upload preferences file.
     */
    private val diagnosticTokens =
        EncryptedTokenStore(application.getSharedPreferences("diagnostic_upload", 0), "tongping_diagnostic_upload_v1")
    private var diagnosticUploading = false
    private var mediaCredentials: CallSession.MediaCredentials? = null
    private var meetingAuthorization: CallSession.MeetingAuthorization? = null
    private var artc: ArtcMeeting? = null
    private var frameRepeater: FrameRepeatProcessor? = null
    private var screenTrack: LocalScreencastVideoTrack? = null
    private var artcShareService = false
    private var warnedAboutVideoUpload = false
    private var remoteShareSid: String? = null
    private var noticeJob: Job? = null
    private var shareJob: Job? = null
    private var microphoneJob: Job? = null
    private var renewalJob: Job? = null
    /**
     * Read through chatEpoch, and each stream handler captures its value when the stream arrives.
     */
    private var chatGeneration = 0
    private var intentionalLeave: Boolean = true
    val room: Room
    private val mutableState: MutableStateFlow<RoomUiState>
    val state: StateFlow<RoomUiState>

    val chatEpoch: Int
        get() = chatGeneration

    init {
        this.room = LiveKit.create(application, RoomOptions(true, true))
        this.mutableState = MutableStateFlow(
            RoomUiState(
                hasHostControlToken = hostToken != null,
                hasAdminToken = adminToken != null,
            )
        )
        this.state = mutableState.asStateFlow()
        // Whenever the selected device changes, speakerphoneOn becomes true only for
        // AudioDevice.Speakerphone, and output diagnostics are logged only in a LiveKit meeting
        // with no ArtcMeeting.
        room.audioSwitchHandler?.registerAudioDeviceChangeListener { _, selectedDevice ->
            while (true) {
                // The empty branch retries until the copy is applied to an unchanged value, so
                // concurrent state writes are not lost.
                var current = mutableState.value
                if (!mutableState.compareAndSet(current, current.copy(speakerphoneOn = selectedDevice is AudioDevice.Speakerphone)))
                else break
            }
            val audioDevice = selectedDevice
            if (artc == null && state.value.inMeeting) {
                audioDiagnostics.output("livekit", audioDevice?.javaClass?.simpleName)
            }
        }
        // Each handler captures the chat generation current when the stream arrives.
        room.registerTextStreamHandler("lk.chat") { reader, participantIdentity ->
            val generation = chatGeneration
            // Falls back to the last four characters of the identity, so identity "user-1234abcd"
            // with no display name shows as "abcd".
            val sender = room.remoteParticipants[participantIdentity]?.displayName()
                ?: participantIdentity.value.takeLast(4)
            scope.launch { receiveChatText(reader, generation, sender) }
        }
        room.registerByteStreamHandler("lk.chat.image") { reader, participantIdentity ->
            val generation = chatGeneration
            val sender = room.remoteParticipants[participantIdentity]?.displayName()
                ?: participantIdentity.value.takeLast(4)
            scope.launch { receiveChatImage(generation, reader, sender) }
        }
        room.registerTextStreamHandler("lk.chat.video") { reader, participantIdentity ->
            val generation = chatGeneration
            val sender = room.remoteParticipants[participantIdentity]?.displayName()
                ?: participantIdentity.value.takeLast(4)
            // Video receivers run under videoJob rather than directly under the scope.
            scope.launch(videoJob) { receiveChatVideo(reader, generation, sender) }
        }
        // Collects for the scope's whole lifetime.
        scope.launch { room.events.events.collect { collectRoomEvents(it) } }
        if (adminToken != null) {
            adminRefresh()
        }
    }

    /**
     * Diagnostics and the ArtcMeeting are told only when the value differs from the stored one, so
     * both checks must run before the state write below.
     */
    fun setAppForeground(value: Boolean) {
        if (state.value.appForeground != value) {
            diagnostics.record("app_foreground", "active" to value)
        }
        if (state.value.appForeground != value
        ) {
            artc?.foregroundChanged(value)
        }
        while (true) {
            var current = mutableState.value
            if (!mutableState.compareAndSet(current, current.copy(appForeground = value)))
            else break
        }
    }

    private companion object {
        const val TAG = "TongpingCall"
    }
}
