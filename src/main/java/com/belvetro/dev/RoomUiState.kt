/*
 * Holds one immutable snapshot of everything the room screen shows, covering the meeting,
 * microphone, chat, admin, host licence and screen share. Each change makes a new snapshot with
 * `copy`, so untouched fields carry over. The getters derive their flags from the connection and
 * screen fields.
 */
package com.belvetro.dev

import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.VideoTrack

/**
 * 房间全量状态。
 */
data class RoomUiState(
    val inMeeting: Boolean = false,
    val connectionLost: Boolean = false,
    val reconnectNotice: String? = null,
    val connectedAt: Long = 0L,
    val muted: Boolean = false,
    val micChanging: Boolean = false,
    val micCancelling: Boolean = false,
    val micQueued: Boolean = false,
    val speaker: Boolean = true,
    val quality: ConnectionQuality = ConnectionQuality.UNKNOWN,
    val viewQuality: ViewQuality = ViewQuality.AUTO,
    val draft: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val unread: Int = 0,
    val appForeground: Boolean = true,
    val chatExpanded: Boolean = false,
    val serviceUrl: String = "https://service.example",
    val adminLoggedIn: Boolean = false,
    val adminBusy: Boolean = false,
    val adminError: String? = null,
    val adminLicenses: List<AdminLicense> = emptyList(),
    val adminActivationCode: String? = null,
    val hostAuthorized: Boolean = false,
    val hostLicense: HostLicense? = null,
    val hostAuthorizationBusy: Boolean = false,
    val hostAuthorizationError: String? = null,
    val disableSimulcast: Boolean = false,
    val disableFrameRepeat: Boolean = false,
    val roomCode: String = "",
    val createdRoomCode: String = "",
    val connection: String = "disconnected",
    val creating: Boolean = false,
    val microphonePublished: Boolean = false,
    val participants: List<MeetingParticipant> = emptyList(),
    val sharing: Boolean = false,
    val shareChanging: Boolean = false,
    val remoteScreen: VideoTrack? = null,
    val artcScreen: ArtcScreen? = null,
    val sharingIdentity: String? = null,
    val message: String? = null,
    val error: String? = null
) {
    // Always mutes, unpublishes the microphone, clears participants and stores `reason` as the
    // error. Sharing, chat and room codes are left as they were. When `wasRejoining` is true,
    // `inMeeting` stays true and `connectionLost` turns true, so the meeting view stays up as a
    // lost connection. Otherwise both flags are false.
    internal fun joinFailed(wasRejoining: Boolean, reason: String): RoomUiState = copy(
        inMeeting = wasRejoining, connectionLost = wasRejoining, reconnectNotice = null,
        muted = true, microphonePublished = false, participants = emptyList(),
        connection = "disconnected", error = reason)
    // `&&` binds before `||`, so "connected" always allows toggling. "reconnecting" allows it only
    // in a meeting; with `inMeeting` false it gives false.
    val canToggleMicrophone: Boolean
        get() = connection == "connected" || inMeeting && connection == "reconnecting"
    // Either kind of remote screen counts, and they are not exclusive.
    val hasRemoteScreen: Boolean
        get() = remoteScreen != null || artcScreen != null
}
