/*
 * Runs one meeting session: it creates rooms with a host token, joins rooms by a nine-digit code
 * and passphrase, and keeps the meeting token and media credentials fresh while a call runs. Every
 * change goes through mutableState, which callers observe as state, and all work runs as
 * coroutines on one main-thread supervisor scope. createRoom hands off to joinRoom, which goes
 * through enterRoom. A successful join stores tokens via rememberCredentials, and scheduleRenewal
 * later reads and replaces that meetingAuthorization. Diagnostics are recorded at start-up, on
 * passphrase prompts and on user screen retries.
 */
package com.belvetro.dev

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wait after a successful renewal: 5 × 60 × 1000 = 300000 ms.
 */
private const val RENEW_NORMAL_MS = 5 * 60 * 1000L
/**
 * Wait after a failed token renewal: 60000 ms.
 */
private const val RENEW_RETRY_MS = 60 * 1000L
/**
 * Short wait (5000 ms) used while a channel-authorization rejoin is pending or has just failed.
 */
private const val RENEW_ARTC_AUTH_RETRY_MS = 5 * 1000L

@SuppressLint("StaticFieldLeak")
class CallSession private constructor(private val context: Context) {
    private val service: TokenService = HttpTokenService()
    private val hostCredentials: HostCredentialStore = HostCredentialStore(context, service)
    private val diagnosticTokens = EncryptedTokenStore(context, "screenshare_diagnostic_tokens")
    /**
     * SupervisorJob keeps a failing child, such as a join, from cancelling its siblings, such as
     * the renewal loop; the handler only logs errors that escape a coroutine.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate +
            CoroutineExceptionHandler { _, error -> Log.e(TAG, "Unhandled call session error", error) }
    )
    private val diagnostics = DiagnosticLog(context, scope, diagnosticTokens)
    /**
     * While null, createRoom does nothing but show the activation error.
     */
    private var hostToken: String? = null

    init {
        // Property initializers and init blocks run in declaration order, so this block runs
        // before mutableState exists and must not read state.
        diagnostics.record("app_start", "restored" to CallForegroundService.restored.get())
    }

    /**
     * roomIdInput starts from the saved preferred room code, or empty; cachedCreateOffered takes
     * login's value while setting it to false.
     */
    private val mutableState = MutableStateFlow(
        RoomUiState(
            serviceUrl = service.serviceUrl(),
            restoredBeforeProcess = CallForegroundService.restored.get(),
            roomIdInput = RoomCodePreferences.preferredRoomCode(context) ?: "",
            cachedCreateOffered = login.getAndSet(false),
        ),
    )
    val state: StateFlow<RoomUiState> = mutableState

    private var artc: ArtcMeeting? = null

    private var mediaCredentials: MediaCredentials? = null
    /**
     * Holds base, room code and token for renewals; the renewal loop stops once base or code
     * differ from the value it started with.
     */
    private var meetingAuthorization: MeetingAuthorization? = null
    private var renewalJob: Job? = null
    private var joinJob: Job? = null

    fun createRoom() {
        val token = hostToken
        if (token == null) {
            mutableState.update { it.copy(hostAuthorizationError = "请先激活开会授权") }
            return
        }
        // Repeated taps start only one request: the call is ignored while a create or
        // host-authorization step is running, or while the connection is anything but
        // disconnected.
        if (state.value.creating || state.value.hostAuthorizationBusy || state.value.connection != "disconnected") return
        mutableState.update {
            it.copy(
                creating = true,
                error = null,
            )
        }
        scope.launch {
            try {
                val serviceUrl = state.value.serviceUrl
                var deviceId = hostCredentials.deviceId
                val room = service.createRoom(serviceUrl, token, deviceId)
                // creating must be false before joinRoom runs, because enterRoom returns at once
                // while creating is set.
                mutableState.update {
                    it.copy(
                        roomIdInput = room,
                        creating = false,
                    )
                }
                joinRoom()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a failed create.
                throw error
            } catch (error: Exception) {
                val tokenError = error as? TokenServiceException
                // Only a token error flagged invalidatesHost drops the host authorization; other
                // failures keep it and show the network message.
                if (tokenError?.invalidatesHost == true) clearHostAuthorization()
                mutableState.update {
                    it.copy(
                        creating = false,
                        error = if (tokenError != null) tokenError.message else "创建会议失败，请检查网络后重试",
                    )
                }
            }
        }
    }

    fun joinRoom() {
        enterRoom(null)
    }

    private fun enterRoom(resuming: RoomUiState?) {
        if (state.value.connection != "disconnected" || state.value.creating) return
        // Snapshot taken before the switch to connecting, so the fallback passphrase and rejoin
        // markers come from the earlier state.
        val rejoining = resuming ?: mutableState.value
        mutableState.update {
            it.copy(
                passphraseOffered = false,
                connectionLost = false,
                remoteCameraEnabled = false,
                connection = "connecting",
                error = null,
            )
        }
        // The job returns nothing; every outcome is written to mutableState.
        joinJob = scope.launch {
            suspend fun join(room: String, device: String): JoinResponse {
                return service.join(service.serviceUrl(), room, device)
            }

            try {
                val session = hostToken?.let { "" } ?: joinSessionId
                // A blank session ends the attempt: pending join state is cleared and the UI goes
                // back to disconnected with location and remote camera reset.
                if (session.isBlank()) {
                    clearPendingJoinState()
                    mutableState.update {
                        it.copy(
                            connection = "disconnected",
                            joinedRoom = null,
                            location = LocationState(), remoteCameraEnabled = false,
                            error = "进入会议失败，请重新激活后重试",
                        )
                    }
                    return@launch
                }
                val userDevice = hostCredentials.deviceId
                val encoded = parseRoom(mutableState.value.roomIdInput)
                val joined = encoded.room
                // The passphrase comes from the parsed input; it falls back to the earlier state's
                // roomPass only when the current input is blank.
                val passphrase = encoded.passphrase ?: (rejoining.takeIf { state.value.roomIdInput.isBlank() }?.roomPass)
                // Exactly nine digits are required: 123456789 passes, while 12345678 or 12345678a
                // ends with the input error.
                if (joined == null || !joined.matches(Regex("^\\d{9}$"))) {
                    mutableState.update { it.copy(connection = "disconnected", joinedRoom = null, error = "请输入 9 位会议号") }
                    return@launch
                }
                // With no passphrase the room is parked in pendingJoin and the UI is asked to
                // prompt for it.
                if (passphrase == null) {
                    pendingJoin = JoinValue(joined, null)
                    mutableState.update { it.copy(connection = "disconnected", passphraseOffered = true, error = "此会议需要会议密码") }
                    diagnostics.record("passphrase_required")
                    return@launch
                }
                // Without a host token the local join helper is called with the session id and
                // device; with one, joinHost sends room and passphrase and its credentials are
                // used.
                val credentials = if (hostToken == null) join(session, userDevice) else {
                    val serviceUrl = state.value.serviceUrl
                    var deviceId = hostCredentials.deviceId
                    service.joinHost(serviceUrl, hostToken.orEmpty(), deviceId, room = joined, roomPass = passphrase).credentials
                }
                // Credentials are stored before connecting, so the renewal loop and diagnostics
                // see the new meeting.
                rememberCredentials(service.serviceUrl(), joined, credentials)
                connectMeeting(credentials)
                // A screen is rejoined only when rejoiningFrom is set, nothing is being shared,
                // and the earlier state had screenInfo.
                rejoining.takeIf { rejoiningFrom != null && !state.value.sharing }?.screenInfo?.let {
                    rejoinCurrentArtc()
                }

            } catch (error: Exception) {
                val currentState = state.value
                // These flags decide below whether a failure keeps a live or recovering call
                // instead of resetting the room.
                val artcConnected = currentState.connection == "connected" && currentState.artcReady
                val artcRecovering = rejoiningFrom != null || currentState.reconnectDeadlineMs != null
                val restoring = rejoining.rejoiningFrom != null || rejoining.reconnectDeadlineMs != null
                val requirement = passphraseRequirement(error)
                // A passphrase-required error puts its room back in the input and prompts, with no
                // other reset.
                if (requirement != null) {
                    pendingJoin = JoinValue(requirement.room, null)
                    mutableState.update {
                        it.copy(
                            roomIdInput = requirement.room,
                            connection = "disconnected", passphraseOffered = true,
                            error = requirement.message,
                        )
                    }
                    diagnostics.record("passphrase_required")
                    return@launch
                }
                val invalid = (error as? TokenServiceException)?.invalidatesHost == true
                if (invalid) clearHostAuthorization()
                clearPendingJoinState()
                mutableState.update {
                    // A connected, recovering or restoring call stays connected; the broken-link
                    // message replaces the error only when no reconnect deadline is set. Otherwise
                    // every room, screen and reconnect field is reset.
                    if (artcConnected || artcRecovering || restoring) {
                        val message = if (it.reconnectDeadlineMs == null) "直播连接已断开，请检查服务器和网络" else it.error
                        it.copy(connection = "connected", connectionLost = false, error = message)
                    } else {
                        it.copy(
                            connection = "disconnected", joinedRoom = null,
                            location = LocationState(), remoteCameraEnabled = false,
                            sharing = false,
                            receiverState = ReceiverState.Idle,
                            artcScreen = null, rejoiningFrom = null,
                            reconnectDeadlineMs = null, reconnectAttempts = 0,
                            connectionLost = false,
                            error = if (invalid) (error as TokenServiceException).message else "进入会议失败，请重新激活后重试",
                        )
                    }
                }
            }
        }
    }

    private fun rememberCredentials(base: String, joinedRoom: String, credentials: JoinResponse) {
        // Each credential is replaced, or cleared to null if the response lacks its token, so
        // tokens from an earlier room do not linger.
        mediaCredentials = credentials.mediaToken?.let { MediaCredentials(base, it) }
        meetingAuthorization = credentials.sessionToken?.let { MeetingAuthorization(base, joinedRoom, it) }
        // runCatching swallows a failed save, so it never fails the join.
        credentials.diagnosticToken?.let { runCatching { diagnosticTokens.saveToken(it) } }
    }

    private fun scheduleRenewal() {
        // Cancelling first keeps at most one renewal loop running.
        renewalJob?.cancel()
        val initialAuthorization = meetingAuthorization ?: return
        // Renews the meeting token on a timer; when the ARTC channel authorization is pushed or due,
        // rejoins instead so the channel authorization is refreshed.
        renewalJob = scope.launch {
            var waitMs = RENEW_NORMAL_MS
            var joinFirst = false
            while (true) {
                val session = artc
                // With no ARTC meeting the loop just sleeps; with one, it waits up to waitMs for a
                // channel-auth push, and a timeout yields null, so only a received true sets
                // joinFirst.
                if (session == null) delay(waitMs)
                else if (withTimeoutOrNull(waitMs) { session.channelAuthPushed.receive() } == true) joinFirst = true

                val authorization = meetingAuthorization ?: break
                // Stops once authorization is gone or belongs to another base or room.
                if (authorization.base != initialAuthorization.base || authorization.code != initialAuthorization.code) break
                val channelAuthStillDue = session != null &&
                    artc === session &&
                    channelAuthDue(session.authExpirySeconds, System.currentTimeMillis() / 1000)
                // Plain token renewal runs when no current meeting exists, or when neither a push
                // nor a due channel authorization asks for a rejoin.
                if (session == null || artc !== session || (!joinFirst && !channelAuthStillDue)) {
                    try {
                        val refreshed = service.renew(
                            authorization.base, authorization.code, authorization.token,
                        )
                        // Applied only if meetingAuthorization is still the object sent, so a
                        // value written meanwhile by a new join is not overwritten.
                        if (meetingAuthorization == authorization) {
                            meetingAuthorization = authorization.copy(token = refreshed.first)
                            mediaCredentials = MediaCredentials(authorization.base, refreshed.second)
                            artc?.updateChatToken(refreshed.first)
                        }
                        joinFirst = false
                        waitMs = RENEW_NORMAL_MS
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // A failure with joinFirst set retries after 5 s; otherwise after 60 s.
                        waitMs = if (joinFirst) RENEW_ARTC_AUTH_RETRY_MS else RENEW_RETRY_MS
                    }
                    continue
                }
                // Rejoin path: for example, a push at 10 s leads here; if the join fails,
                // joinFirst stays true and the next pass rejoins after 5 s.
                try {
                    val refreshed = service.join(authorization.base, authorization.code, authorization.token)
                    // Set before the meeting check so that if artc was replaced, the next pass
                    // still takes the rejoin path.
                    joinFirst = true
                    if (artc !== session) continue
                    when (refreshed) {
                        is JoinResponse.LiveKit -> session.downgrade.complete(Unit)
                        is JoinResponse.Artc -> {
                            // The new channel authorization goes to the meeting first, then the
                            // response's tokens replace the stored ones.
                            session.refreshChannelAuth(refreshed)
                            rememberCredentials(authorization.base, authorization.code, refreshed)
                        }
                    }
                    joinFirst = false
                    waitMs = RENEW_NORMAL_MS
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    joinFirst = true
                    waitMs = RENEW_ARTC_AUTH_RETRY_MS
                }
            }
        }
    }

    fun reconnectScreen(id: String) {
        val current = state.value
        // Only a retry for the screen now shown, with no local sharing, no share change in
        // progress and a live connection, leads to a rejoin.
        if (current.artcScreen?.id != id || current.sharing || current.shareChanging || current.connectionLost) return
        diagnostics.record("screen_receiver_rejoin", "reason" to "user_retry")
        rejoinCurrentArtc()
    }

    private companion object
}
