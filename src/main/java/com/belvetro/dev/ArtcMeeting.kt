/*
 * Runs one meeting's media session on the AliRtc engine alongside an ArtcChat connection.
 * Construction configures the engine, connect() installs listeners, joins the channel and only
 * then starts chat, and close() tears everything down on a background coroutine. Engine callbacks
 * mostly hop onto the given scope. There they update shared maps of presence, remote microphones,
 * screen publications and per-user receivers, then call changed() to refresh MeetingPresence and
 * notify the owner. Remote screens are shown through screen() and render(); watchFirstPicture and
 * requestScreenRecovery resubscribe or rebind when no picture arrives. Microphone and screen
 * publishing wait on deferreds that the engine's publish-state callbacks complete.
 */
package com.belvetro.dev

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import android.view.View
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineImpl
import com.alivc.rtc.AliRtcEngineNotify
import io.livekit.android.room.participant.ConnectionQuality
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Every owner callback except onMessage runs from a coroutine on scope and is suppressed once
 * close() has set closed; onMessage is handed straight to ArtcChat.
 */
class ArtcMeeting(
    private val application: Application,
    baseUrl: String,
    val credentials: JoinResponse.Artc,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    internal val onDisconnected: () -> Unit,
    internal val onShareStopped: () -> Unit,
    internal val onMicrophoneFailed: () -> Unit,
    internal val onAuthExpired: () -> Unit,
    onMessage: (String, String, String) -> Unit
) {
    /**
     * Completed with the engine's join code by joinResult; later reports are dropped because
     * complete returns false, and connect() waits on it for at most JOIN_TIMEOUT_MS.
     */
    internal val joined = CompletableDeferred<Int>()
    /**
     * User id to display name, filled only from the chat roster; entries are added but never
     * removed, so name() still resolves people who have left.
     */
    private val names = mutableMapOf<String, String>()
    internal val presence = MeetingPresence()
    /**
     * Completed by ArtcChat's third callback and exposed for the owner to await.
     */
    val downgrade = CompletableDeferred<Unit>()
    /**
     * Conflated, so several will-expire notices collapse into one pending refresh request; trySend
     * never blocks the engine thread that delivers them.
     */
    val refreshRequested = Channel<Unit>(Channel.CONFLATED)
    /**
     * Seeded from the join credentials and replaced only after the engine accepts new auth in
     * refreshChannelAuth.
     */
    var authExpirySeconds: Long = credentials.info.timestamp
        private set
    internal val publications = RemoteScreenPublications()
    val screenUsers: Set<String> get() = screens
    /**
     * Last positive screen size reported per remote user; screen() falls back to 1280x720 when
     * none is known yet.
     */
    private val screenSizes = mutableMapOf<String, Pair<Int, Int>>()
    /**
     * One receiver per remote sharer; pending jobs compare against it with === so they stop when
     * the receiver is replaced or forgotten.
     */
    internal val receivers = mutableMapOf<String, ScreenReceiver<View>>()
    /**
     * At most one active recovery job per user; requestScreenRecovery returns early while one is
     * still active.
     */
    private val screenRetries = mutableMapOf<String, Job>()
    /**
     * At most one active first-picture watch per user; cancelled once a frame is drawn or the
     * screen is forgotten.
     */
    private val firstFrameJobs = mutableMapOf<String, Job>()
    /**
     * Users whose screen subscription the engine reports as in progress; recovery avoids issuing
     * another subscribe for them.
     */
    internal val subscribing = mutableSetOf<String>()
    /**
     * Pending unsubscribe confirmations, completed on the NoSubscribe callback; while one exists,
     * requestScreenRecovery does not resubscribe that user.
     */
    internal val unsubscribeAcks = mutableMapOf<String, CompletableDeferred<Unit>>()
    internal var foreground = true
    /**
     * True means the user is unmuted; participants() treats a missing entry as muted.
     */
    internal val remoteMics = mutableMapOf<String, Boolean>()
    internal var capture: ArtcScreenCapture? = null
    private var joinStartedAt = 0L
    internal var closed = false
    /**
     * Completed by onLeaveChannelResult; close() waits on it before destroying the engine.
     */
    internal val channelLeft = CompletableDeferred<Unit>()
    internal val connectivity = application.getSystemService(ConnectivityManager::class.java)
    /**
     * Handle of the network that was active at construction, used as the key for the transport
     * preference.
     */
    internal val joinNetwork = connectivity?.activeNetwork?.networkHandle
    internal val diagnostics = (application as ScreenShareApplication).diagnostics
    internal val audio = CallAudioDiagnostics(application, diagnostics)
    internal val engine: AliRtcEngine
    /**
     * Last recorded microphone publish state, kept so repeated reports of the same state are
     * logged once.
     */
    private var lastMicState: AliRtcEngine.AliRtcPublishState? = null
    private var lastNetworkQuality = ""
    /**
     * Sent-byte total at the previous recorded sample; the next screen_stats "active" flag is true
     * only if the total grew.
     */
    private var lastVideoSendBytes = 0L
    /**
     * Both timestamps throttle their stats diagnostics to one record per 15 seconds.
     */
    private var lastVideoStatsAt = 0L
    private var lastRemoteStatsAt = 0L
    /**
     * Starts already completed. stopSharing replaces it with the capture's close result, and
     * share() and close() await it before starting a new capture or leaving the channel.
     */
    private var inputReleased: Deferred<Unit> = CompletableDeferred(Unit)
    /**
     * True only after a successful join. A Failed connection status resets it, which pauses peer
     * refreshes and screen recovery.
     */
    internal var mediaReady = false
    internal var micEnabled = false
    /**
     * Present only while microphone(true) waits. The audio publish-state callback completes it on
     * Published.
     */
    internal var micPublished: CompletableDeferred<Unit>? = null
    /**
     * Present only while share() waits for the engine to report the screen as published.
     */
    private var screenPublished: CompletableDeferred<Unit>? = null
    /**
     * Volatile because onRtcLocalVideoStats and OnLocalDeviceException read it directly on engine
     * threads, while stopSharing writes it elsewhere.
     */
    @Volatile
    internal var sharing = false
    var quality: ConnectionQuality = ConnectionQuality.UNKNOWN
        internal set
    var chatReady = false
        private set
    /**
     * The three lambdas are ArtcChat's readiness, roster and downgrade callbacks.
     */
    private val chat = ArtcChat(
        baseUrl,
        credentials.chatToken,
        scope,
        { ready ->
        chatReady = ready
        // Losing chat readiness clears the chat-derived peer set in presence, so presence falls
        // back to media peers alone.
        if (!ready) presence.chatPeers = null
        changed()
    }, { roster ->
        names.putAll(roster)
        // Roster peers exclude our own id and admin_monitor_ ids; linkedSetOf keeps the roster's
        // order.
        presence.chatPeers =
            roster.keys.filterTo(linkedSetOf()) {
                it != identity && !it.startsWith("admin_monitor_")
            }
        changed()
    }, { downgrade.complete(Unit) }, onMessage)
    val identity: String get() = credentials.info.userId
    internal val screens: Set<String> get() = publications.visible
    val ready: Boolean get() = mediaReady
    val speaker: Boolean get() = engine.isSpeakerOn
    val soloSince: Long? get() = presence.soloSince

    /**
     * Every state notification goes through here. After close() nothing is reported, and presence
     * is recomputed with the current clock before onChanged so soloSince is up to date.
     */
    internal fun changed() {
        if (closed) return
        presence.update(mediaReady, SystemClock.elapsedRealtime())
        onChanged()
    }

    init {
        // These engine-wide settings are applied before getInstance, so the instance created below
        // starts with them.
        AliRtcEngine.setH5CompatibleMode(1)
        AliRtcEngine.setLogLevel(AliRtcEngine.AliRtcLogLevel.AliRtcLogLevelNone)
        AliRtcEngine.enableUploadLog(false)
        // Asks the shared history whether this network should start on WebSocket, and records the
        // chosen route.
        val preferWebSocket =
            transportHistory.preferWebSocket(joinNetwork, SystemClock.elapsedRealtime())
        diagnostics.record("artc_join_route", "type" to if (preferWebSocket) "websocket_first" else "automatic")
        val extras = JSONObject().apply {
            put("signal_transport_ping_timeout_ms", "3000")
            put("enable_switch_protocal_priority", "1")
            put("enable_monitor_switch", "0")
            // Start signalling over WebSocket when this network failed with the default route before.
            if (preferWebSocket) put("trans_default_type", "1")
        }
        engine = AliRtcEngine.getInstance(application, extras.toString())
        // The audio jitter buffer is set as a JSON parameter; setParameter is only reachable
        // through the implementation type.
        val audioParameters = JSONObject().put(
            "user_specified_audio_jitter_buffer_length",
            AUDIO_JITTER_BUFFER_LIMIT_MS
        )
        val code = (engine as AliRtcEngineImpl).setParameter(
            JSONObject().put("audio", audioParameters).toString()
        )
        // The returned code is only recorded, so a rejected parameter does not stop construction.
        diagnostics.record(
            "artc_audio_buffer_config",
            "code" to code,
            "jitter_buffer_ms" to AUDIO_JITTER_BUFFER_LIMIT_MS
        )
    }

    /**
     * Called by connect() before joinChannel, so the join result and early state changes reach
     * joinResult and the presence logic.
     */
    private fun installCallbacks() {
        engine.setRtcEngineEventListener(object : AliRtcEngineEventListener() {
            // Both join overloads route to joinResult, which keeps only the first result.
            override fun onJoinChannelResult(result: Int, channelName: String?, elapsed: Int) =
                joinResult(result)

            override fun onJoinChannelResult(
                result: Int,
                channelName: String?,
                selfUid: String?,
                elapsed: Int
            ) = joinResult(result)

            override fun onLeaveChannelResult(
                result: Int,
                stats: AliRtcEngine.AliRtcStats?
            ) {
                channelLeft.complete(Unit)
            }

            // The status is recorded at once on the engine thread; state changes happen on scope.
            // Failed drops mediaReady and reports disconnection, while Connected re-reads peers
            // only if the join had already completed.
            override fun onConnectionStatusChange(
                status: AliRtcEngine.AliRtcConnectionStatus,
                reason: AliRtcEngine.AliRtcConnectionStatusChangeReason
            ) {
                diagnostics.record(
                    "artc_connection",
                    "status" to status.name,
                    "reason" to reason.name
                )
                scope.launch {
                    if (closed) return@launch
                    when (status) {
                        AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusFailed -> {
                            mediaReady = false
                            onDisconnected()
                        }
                        AliRtcEngine.AliRtcConnectionStatus.AliRtcConnectionStatusConnected ->
                            if (mediaReady) refreshMediaPeers()
                        else -> Unit
                    }
                    changed()
                }
            }

            override fun onNetworkQualityChanged(
                userId: String?,
                upQuality: AliRtcEngine.AliRtcNetworkQuality,
                downQuality: AliRtcEngine.AliRtcNetworkQuality
            ) {
                // Our own link is reported with a null or empty id or our identity. It is logged
                // only when the up/down pair changes; for example up 1 and down 3 give key "1_3",
                // which is recorded once.
                if (userId.isNullOrEmpty() || userId == identity) {
                    val qualityKey = "${upQuality.value}_${downQuality.value}"
                    if (qualityKey != lastNetworkQuality) {
                        lastNetworkQuality = qualityKey
                        diagnostics.record(
                            "artc_network",
                            "up" to upQuality.value,
                            "down" to downQuality.value
                        )
                    }
                }
                scope.launch {
                    if (closed) return@launch
                    if (userId.isNullOrEmpty() || userId == identity) {
                        // The worse of the two directions decides; up 1 and down 3 give 3, which
                        // maps to POOR. Values outside 0..5 map to UNKNOWN.
                        quality = when (maxOf(upQuality.value, downQuality.value)) {
                            0 -> ConnectionQuality.EXCELLENT
                            1, 2 -> ConnectionQuality.GOOD
                            3, 4, 5 -> ConnectionQuality.POOR
                            else -> ConnectionQuality.UNKNOWN
                        }
                        changed()
                    }
                }
            }

            // Both screen-publish overloads funnel into screenPublishState; this one has no
            // reason.
            override fun onScreenSharePublishStateChanged(
                oldState: AliRtcEngine.AliRtcPublishState,
                newState: AliRtcEngine.AliRtcPublishState,
                elapsedSinceLastState: Int,
                channel: String?
            ) = screenPublishState(oldState, newState)

            override fun onScreenSharePublishStateChanged(
                oldState: AliRtcEngine.AliRtcPublishState,
                newState: AliRtcEngine.AliRtcPublishState,
                elapsedSinceLastState: Int,
                channel: String?,
                stateChangedReason: AliRtcEngine.AliRtcPublishStateChangedReason
            ) = screenPublishState(oldState, newState, stateChangedReason)

            override fun OnLocalDeviceException(
                deviceType: AliRtcEngine.AliRtcEngineLocalDeviceType,
                type: AliRtcEngine.AliRtcEngineLocalDeviceExceptionType,
                message: String?
            ) {
                diagnostics.record(
                    "artc_device_exception",
                    "type" to deviceType.name,
                    "reason" to type.name
                )
                // Only open or permission failures of the microphone reach the owner; other device
                // exceptions are just recorded.
                if (deviceType == AliRtcEngine.AliRtcEngineLocalDeviceType.AliEngineLocalDeviceTypeMic &&
                    (type == AliRtcEngine.AliRtcEngineLocalDeviceExceptionType.AliEngineLocalDeviceExceptionTypeMicOpenFail ||
                        type == AliRtcEngine.AliRtcEngineLocalDeviceExceptionType.AliEngineLocalDeviceExceptionTypeMicAuthFail)
                ) scope.launch {
                    if (!closed) onMicrophoneFailed()
                }
                // A display capture exception ends sharing through onShareStopped, but only while
                // sharing is still set.
                if (deviceType == AliRtcEngine.AliRtcEngineLocalDeviceType.AliEngineLocalDeviceTypeDisplay &&
                    type == AliRtcEngine.AliRtcEngineLocalDeviceExceptionType.AliEngineLocalDeviceExceptionTypeDisplayExecption
                ) scope.launch {
                    if (!closed && sharing) onShareStopped()
                }
            }

            override fun onAudioPublishStateChanged(
                oldState: AliRtcEngine.AliRtcPublishState,
                newState: AliRtcEngine.AliRtcPublishState,
                elapsedSinceLastState: Int,
                channel: String?
            ) = audioPublishState(newState)

            override fun onAudioPublishStateChanged(
                oldState: AliRtcEngine.AliRtcPublishState,
                newState: AliRtcEngine.AliRtcPublishState,
                elapsedSinceLastState: Int,
                channel: String?,
                stateChangedReason: AliRtcEngine.AliRtcPublishStateChangedReason
            ) = audioPublishState(newState)

            // The track-aware overload ignores every audio track except the microphone.
            override fun onAudioPublishStateChanged(
                track: AliRtcEngine.AliRtcAudioTrack,
                oldState: AliRtcEngine.AliRtcPublishState,
                newState: AliRtcEngine.AliRtcPublishState,
                elapsedSinceLastState: Int,
                channel: String?,
                stateChangedReason: AliRtcEngine.AliRtcPublishStateChangedReason
            ) {
                if (track == AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic) {
                    audioPublishState(newState)
                }
            }

            override fun OnLocalAudioStateChanged(state: Int) {
                diagnostics.record("mic_capture_state", "code" to state)
            }

            override fun onOccurError(error: Int, msg: String?) {
                if (error == ERR_SIGNAL_HEARTBEAT_TIMEOUT) {
                    scope.launch {
                        if (!closed) onDisconnected()
                    }
                }
                // Every error code is recorded and logged, whatever branch ran above.
                diagnostics.record("artc_error", "code" to error)
                Log.w(TAG, "ARTC error $error")
            }

            // Subscribing marks the user in progress. Subscribed clears that and checks that a
            // picture follows. NoSubscribe clears it and completes any pending unsubscribe
            // confirmation.
            override fun onScreenShareSubscribeStateChanged(
                userId: String,
                oldState: AliRtcEngine.AliRtcSubscribeState,
                newState: AliRtcEngine.AliRtcSubscribeState,
                elapsedSinceLastState: Int,
                channel: String?
            ) {
                scope.launch {
                    if (closed) return@launch
                    when (newState) {
                        AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribing -> subscribing.add(userId)
                        AliRtcEngine.AliRtcSubscribeState.AliRtcStatsSubscribed -> {
                            subscribing.remove(userId)
                            recoverSubscribedCanvas(userId)
                        }
                        AliRtcEngine.AliRtcSubscribeState.AliRtcStatsNoSubscribe -> {
                            subscribing.remove(userId)
                            unsubscribeAcks[userId]?.complete(Unit)
                        }
                        else -> Unit
                    }
                }
            }
        })
        engine.setRtcEngineNotify(object : AliRtcEngineNotify() {
            override fun onRtcLocalAudioStats(stats: AliRtcEngine.AliRtcLocalAudioStats) {
                audio.localStats(stats)
            }

            override fun onRtcRemoteAudioStats(stats: AliRtcEngine.AliRtcRemoteAudioStats) {
                audio.remoteStats(stats)
            }

            override fun onAudioRouteChanged(audioRouteType: AliRtcEngine.AliRtcAudioRouteType) {
                scope.launch {
                    if (closed) return@launch
                    audio.output("artc", audioRouteType.name)
                    changed()
                }
            }

            // The first sent audio packet counts as Published for the dedup state, so a later
            // Published report is not logged again.
            override fun onFirstAudioPacketSent(channel: String?, firstPacketTime: Int) {
                diagnostics.record("mic_first_packet", "elapsed" to firstPacketTime)
                scope.launch {
                    if (closed) return@launch
                    lastMicState = AliRtcEngine.AliRtcPublishState.AliRtcStatsPublished
                }
            }

            override fun onFirstLocalVideoFrameDrawn(width: Int, height: Int, elapsed: Int) {
                diagnostics.record(
                    "local_first_frame",
                    "width" to width,
                    "height" to height,
                    "elapsed" to elapsed
                )
            }

            override fun onRtcLocalVideoStats(stats: AliRtcEngine.AliRtcLocalVideoStats) {
                // Only our own screen track while sharing is sampled, at most once every 15
                // seconds.
                if (stats.track != screenTrack || !sharing) return
                val now = SystemClock.elapsedRealtime()
                if (now - lastVideoStatsAt < 15_000L) return
                lastVideoStatsAt = now
                diagnostics.record(
                    "screen_stats",
                    "capture_fps" to stats.captureFps,
                    "encode_fps" to stats.encodeFps,
                    "sent_fps" to stats.sentFps,
                    "capture_width" to stats.captureWidth,
                    "capture_height" to stats.captureHeight,
                    "sent_bitrate" to stats.sentBitrate,
                    "active" to (stats.videoSendBytes > lastVideoSendBytes),
                    "width" to stats.encodeWidth,
                    "height" to stats.encodeHeight,
                    "rtt" to stats.rtt
                )
                lastVideoSendBytes = stats.videoSendBytes
            }

            override fun onFirstVideoPacketSent(
                userId: String,
                track: AliRtcEngine.AliRtcVideoTrack,
                firstPacketTime: Int
            ) {
                if (track == screenTrack) {
                    diagnostics.record("screen_first_packet", "elapsed" to firstPacketTime)
                }
            }

            override fun onFirstVideoPacketReceived(
                userId: String,
                track: AliRtcEngine.AliRtcVideoTrack,
                elapsed: Int
            ) {
                if (track == screenTrack) {
                    diagnostics.record("screen_first_packet_received", "elapsed" to elapsed)
                }
            }

            override fun onFirstVideoFrameReceived(
                userId: String,
                track: AliRtcEngine.AliRtcVideoTrack,
                elapsed: Int
            ) {
                if (track == screenTrack) {
                    diagnostics.record("screen_first_frame_received", "elapsed" to elapsed)
                }
            }

            override fun onFirstRemoteVideoFrameDrawn(
                userId: String,
                track: AliRtcEngine.AliRtcVideoTrack,
                width: Int,
                height: Int,
                elapsed: Int
            ) {
                // Zero or negative sizes are ignored. Frames for users no longer in screens are
                // dropped on scope; otherwise the receiver learns it has a picture and the
                // first-picture watch stops.
                if (track != screenTrack || width <= 0 || height <= 0) return
                scope.launch {
                    if (closed || userId !in screens) return@launch
                    receivers[userId]?.videoDecoded()
                    firstFrameJobs.remove(userId)?.cancel()
                    updateScreenSize(userId, width, height)
                }
                diagnostics.record("remote_first_frame", "width" to width, "height" to height, "elapsed" to elapsed)
            }

            // The decode-without-render check runs on every report. Only the diagnostic record
            // below is throttled to once per 15 seconds.
            override fun onRtcRemoteVideoStats(stats: AliRtcEngine.AliRtcRemoteVideoStats) {
                if (stats.track != screenTrack) return
                scope.launch {
                    if (closed) return@launch
                    val userId = stats.userId ?: return@launch
                    if (stats.decodeFps > 0 && stats.renderFps == 0) {
                        requestScreenRecovery(userId, "decode_no_render")
                    }
                }
                val now = SystemClock.elapsedRealtime()
                if (now - lastRemoteStatsAt < 15_000L) return
                lastRemoteStatsAt = now
                diagnostics.record(
                    "screen_receive_stats",
                    "width" to stats.width,
                    "height" to stats.height,
                    "decode_fps" to stats.decodeFps,
                    "render_fps" to stats.renderFps,
                    "recv_bitrate" to stats.recvBitrate,
                    "rtt" to stats.rtt
                )
            }

            // Sends a refresh request for the owner rather than refreshing here; the owner
            // answers with refreshChannelAuth.
            override fun onAuthInfoWillExpire() {
                refreshRequested.trySend(Unit)
            }

            // Expiry is handed to the owner on scope unless the meeting is closed.
            override fun onAuthInfoExpired() {
                scope.launch {
                    if (!closed) onAuthExpired()
                }
            }

            // Ignored before the join completes; the whole peer list is rebuilt from the engine
            // instead of just adding uid.
            override fun onRemoteUserOnLineNotify(uid: String, elapsed: Int) {
                scope.launch {
                    if (closed || !mediaReady) return@launch
                    refreshMediaPeers()
                    changed()
                }
            }

            override fun onRemoteUserOffLineNotify(
                uid: String,
                reason: AliRtcEngine.AliRtcUserOfflineReason
            ) {
                // An offline user loses presence, mic state and every screen resource in one pass.
                scope.launch {
                    if (closed) return@launch
                    presence.mediaPeers.remove(uid)
                    remoteMics.remove(uid)
                    forgetScreen(uid, "offline")
                    changed()
                }
            }

            override fun onBye(code: Int) {
                scope.launch {
                    if (!closed) onDisconnected()
                }
            }

            override fun onUserAudioMuted(uid: String, muted: Boolean) {
                scope.launch {
                    if (closed) return@launch
                    // The engine reports muted, while remoteMics stores unmuted, hence the
                    // inversion.
                    remoteMics[uid] = !muted
                    changed()
                }
            }

            override fun onRemoteTrackAvailableNotify(
                uid: String,
                audioTrack: AliRtcEngine.AliRtcAudioTrack,
                videoTrack: AliRtcEngine.AliRtcVideoTrack
            ) {
                scope.launch {
                    if (closed) return@launch
                    // The engine's user info decides whether a screen exists. Without one, the
                    // publication is held for a grace period instead of being dropped at once.
                    if (engine.getUserInfo(uid)?.isHasScreenSharing == true) {
                        screenAvailable(uid)
                    } else {
                        holdMissingScreen(uid)
                    }
                    changed()
                }
            }

            override fun onVideoResolutionChanged(
                uid: String,
                track: AliRtcEngine.AliRtcVideoTrack,
                width: Int,
                height: Int
            ) {
                scope.launch {
                    if (!closed && track == screenTrack && width > 0 && height > 0) {
                        updateScreenSize(uid, width, height)
                    }
                }
            }
        })
    }

    /**
     * put returns the previous size. An unchanged size returns early; for example a second
     * 1920x1080 report for the same user triggers no changed().
     */
    internal fun updateScreenSize(userId: String, width: Int, height: Int) {
        val size = width to height
        if (screenSizes.put(userId, size) == size) return
        changed()
    }

    /**
     * Runs on scope so lastMicState and micPublished are touched in one place. Only Published
     * completes a pending microphone(true).
     */
    private fun audioPublishState(state: AliRtcEngine.AliRtcPublishState) {
        scope.launch {
            if (closed) return@launch
            if (lastMicState != state) {
                diagnostics.record("mic_publish_state", "status" to state.name)
                lastMicState = state
            }
            if (state == AliRtcEngine.AliRtcPublishState.AliRtcStatsPublished) micPublished?.complete(Unit)
        }
    }

    /**
     * The record and log happen on the engine thread. Published completes a pending share(), and a
     * ban that moves to NoPublish while sharing ends the share through onShareStopped.
     */
    private fun screenPublishState(
        oldState: AliRtcEngine.AliRtcPublishState,
        newState: AliRtcEngine.AliRtcPublishState,
        reason: AliRtcEngine.AliRtcPublishStateChangedReason? = null
    ) {
        diagnostics.record(
            "screen_publish",
            "from" to oldState.name,
            "to" to newState.name,
            "reason" to reason?.name
        )
        if (reason != null) Log.i(TAG, "ARTC screen publish state $oldState -> $newState reason=$reason")
        scope.launch {
            if (closed) return@launch
            if (newState == AliRtcEngine.AliRtcPublishState.AliRtcStatsPublished) screenPublished?.complete(Unit)
            if (sharing && reason == AliRtcEngine.AliRtcPublishStateChangedReason.AliRtcPublishStateChangedByBan &&
                newState == AliRtcEngine.AliRtcPublishState.AliRtcStatsNoPublish
            ) onShareStopped()
        }
    }

    /**
     * Late, duplicate or post-close results are neither stored nor recorded. Elapsed is measured
     * from joinStartedAt set in connect().
     */
    private fun joinResult(result: Int) {
        scope.launch {
            if (closed || !joined.complete(result)) return@launch
            diagnostics.record(
                "artc_join_result",
                "code" to result,
                "elapsed" to SystemClock.elapsedRealtime() - joinStartedAt
            )
        }
    }

    /**
     * A null user list leaves peers unchanged. Otherwise the peer set is rebuilt without
     * admin_monitor_ ids, and every user the engine marks as sharing goes through screenAvailable,
     * which returns early when publications.available is false.
     */
    internal fun refreshMediaPeers() {
        val users = engine.onlineRemoteUsers ?: return
        presence.mediaPeers.apply {
            clear()
            addAll(users.filterNot { it.startsWith("admin_monitor_") })
        }
        users.forEach { user ->
            if (engine.getUserInfo(user)?.isHasScreenSharing == true) screenAvailable(user)
        }
    }

    /**
     * Starts with nothing published; microphone() and share() publish later. Any failure throws
     * through check or error before chat is connected, and mediaReady is set only after a zero
     * join result.
     */
    suspend fun connect() {
        installCallbacks()
        engine.registerAudioVolumeObserver(object : AliRtcEngine.AliRtcAudioVolumeObserver() {
            override fun onAudioVolume(speakers: MutableList<AliRtcEngine.AliRtcAudioVolume>?, totalVolume: Int) {
                // Volume entries with an empty id, the id "0" or our identity are passed to
                // audio.level as local; all others as remote.
                speakers?.forEach { speaker ->
                    audio.level(
                        speaker.mUserId.isNullOrEmpty() || speaker.mUserId == "0" || speaker.mUserId == identity,
                        speaker.mVolume
                    )
                }
            }
        })
        engine.enableAudioVolumeIndication(1_000, 3, 0)
        check(engine.publishLocalVideoStream(false) == 0) { "publishLocalVideoStream failed" }
        check(engine.publishLocalAudioStream(false) == 0) { "publishLocalAudioStream failed" }
        joinStartedAt = SystemClock.elapsedRealtime()
        diagnostics.record("artc_join_start")
        val join = engine.joinChannel(credentials.info, credentials.name)
        check(join == 0) { "joinChannel returned $join" }
        // A timeout becomes an exception, as does a nonzero result from the join callback.
        val result = withTimeoutOrNull(JOIN_TIMEOUT_MS) { joined.await() }
            ?: error("media join timed out")
        check(result == 0) { "media join result $result" }
        mediaReady = true
        refreshMediaPeers()
        chat.connect()
    }

    /**
     * Viewers may only disable. Enabling starts capture, publishes, then waits up to 60 s for the
     * Published callback. Disabling unpublishes and then stops capture. On failure an enable is
     * rolled back unless the meeting is closed, and the error is rethrown.
     */
    suspend fun microphone(enabled: Boolean) {
        check(!credentials.viewer || !enabled)
        val confirmation = CompletableDeferred<Unit>()
        // The confirmation is installed before publishing so a fast Published callback cannot be
        // missed.
        if (enabled) micPublished = confirmation
        try {
            if (enabled) {
                val captureCode = engine.startAudioCapture()
                diagnostics.record("mic_capture_request", "code" to captureCode)
                check(captureCode == 0)
            }
            val publish = engine.publishLocalAudioStream(enabled)
            diagnostics.record("mic_publish_request", "active" to enabled, "code" to publish)
            check(publish == 0)
            if (enabled) {
                withTimeoutOrNull(60_000) { confirmation.await() }
                    ?: error("microphone publish timeout")
            }
            micEnabled = enabled
            if (!enabled) engine.stopAudioCapture()
        } catch (error: Exception) {
            if (enabled && !closed) {
                micEnabled = false
                engine.publishLocalAudioStream(false)
                engine.stopAudioCapture()
            }
            throw error
        } finally {
            // Cleared only if it is still this call's deferred, so an overlapping newer call keeps
            // its own.
            if (micPublished === confirmation) micPublished = null
        }
    }

    fun sampleAudio() {
        audio.output("artc", engine.currentAudioRouteDevice?.name)
        audio.levels()
    }

    /**
     * Flips the current speakerphone state and throws if the engine rejects it.
     */
    fun toggleSpeaker() {
        check(engine.enableSpeakerphone(!engine.isSpeakerOn) == 0)
        changed()
    }

    /**
     * We are listed first with the caller's muted flag. Remote users count as muted unless
     * remoteMics is explicitly true, so someone with no mute event yet shows as muted.
     */
    fun participants(muted: Boolean): List<MeetingParticipant> =
        listOf(MeetingParticipant(identity, credentials.name, true, muted, false)) +
            presence.participants
                .filter { user -> user != identity }
                .map { user ->
                    MeetingParticipant(user, name(user), false, remoteMics[user] != true, false)
                }

    /**
     * Users missing from the chat roster get a fixed default label.
     */
    fun name(id: String) = names[id] ?: "参会者"

    /**
     * Returns early when publications.available is false; otherwise records the return and starts
     * watching for the first picture.
     */
    internal fun screenAvailable(userId: String) {
        if (!publications.available(userId)) return
        diagnostics.record("screen_publication_returned")
        watchFirstPicture(userId)
    }

    /**
     * hold receives a lambda that launches a grace timer. If the publication is still missing
     * after PUBLICATION_GRACE_MS, the screen is forgotten. Only a newly missing publication is
     * recorded and tells the receiver its subscription was lost.
     */
    internal fun holdMissingScreen(userId: String) {
        val newlyMissing = publications.hold(userId) {
            scope.launch {
                delay(PUBLICATION_GRACE_MS)
                if (!closed && publications.isMissing(userId)) {
                    forgetScreen(userId, "publication_missing")
                    changed()
                }
            }
        }
        if (!newlyMissing) return
        diagnostics.record("screen_publication_gap")
        receivers[userId]?.subscriptionLost()
    }

    fun selectedScreen(preferred: String?) = publications.selected(preferred)

    /**
     * Creates the receiver on demand and snapshots its version and waiting flag into the
     * ArtcScreen.
     */
    fun screen(id: String): ArtcScreen {
        val size = screenSizes[id] ?: (1280 to 720)
        val receiver = receivers.getOrPut(id) { ScreenReceiver() }
        return ArtcScreen(
            this,
            id,
            size.first,
            size.second,
            receiver,
            receiver.version,
            receiver.waitingForPicture
        )
    }

    /**
     * A new engine texture view is created on every call. If the receiver is no longer the current
     * one for id, the view is returned unbound.
     */
    fun render(context: Context, id: String, receiver: ScreenReceiver<View>): View {
        val renderView = engine.createRenderTextureView(context)
        if (receivers[id] !== receiver) return renderView
        receiver.bind(renderView)
        // The engine-created view must already carry the engine's listener; requireNotNull throws
        // if it does not.
        val bridge = requireNotNull(renderView.surfaceTextureListener)
        // Wraps the engine's own listener so the remote canvas is bound once the surface exists
        // and drawn pictures reach the receiver.
        renderView.surfaceTextureListener = RenderSurfaceListener(bridge, this, receiver, renderView, id)
        watchFirstPicture(id)
        return renderView
    }

    /**
     * A nonzero bind code starts recovery with bind_error, which lets requestScreenRecovery repair
     * the view.
     */
    internal fun bindScreenCanvas(userId: String, renderView: View) {
        val canvas = AliRtcEngine.AliRtcVideoCanvas()
        canvas.view = renderView
        canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
        val code = engine.setRemoteViewConfig(canvas, userId, screenTrack)
        diagnostics.record("screen_view_bind", "code" to code)
        if (code != 0) requestScreenRecovery(userId, "bind_error")
    }

    /**
     * The engine canvas is cleared only when the receiver confirms this view was the one it held.
     */
    fun detach(id: String, view: View) {
        if (closed) return
        if (receivers[id]?.release(view) == true) {
            engine.setRemoteViewConfig(null, id, screenTrack)
        }
    }

    /**
     * Tears down every per-user screen structure. Cancelling the pending unsubscribe confirmation
     * makes any await on it end in cancellation.
     */
    internal fun forgetScreen(userId: String, reason: String) {
        publications.remove(userId)
        firstFrameJobs.remove(userId)?.cancel()
        subscribing.remove(userId)
        unsubscribeAcks.remove(userId)?.cancel()
        screenRetries.remove(userId)?.cancel()
        screenSizes.remove(userId)
        receivers.remove(userId)?.let { mount ->
            mount.view?.let { renderView ->
                mount.release(renderView)
                engine.setRemoteViewConfig(null, userId, screenTrack)
                diagnostics.record("screen_view_detach", "reason" to reason)
            }
        }
    }

    /**
     * Going to the background only records the flag, and pending jobs skip their checks while it
     * is false. Returning refreshes peers if joined, then restarts picture checks and recovery for
     * every visible screen.
     */
    fun foregroundChanged(value: Boolean) {
        foreground = value
        if (!value || closed) return
        if (mediaReady) refreshMediaPeers()
        screens.forEach { userId ->
            resumeScreenChecks(userId)
            requestScreenRecovery(userId, "foreground")
        }
        changed()
    }

    internal fun resumeScreenChecks(userId: String) {
        receivers[userId]?.resumePresentationChecks()
        watchFirstPicture(userId)
    }

    /**
     * Called on Subscribed. It waits 900 ms for a picture, marks the receiver as waiting, and if
     * restart is allowed rebinds the canvas when the engine says we are subscribed or asks for
     * recovery when not. Each step re-checks that the receiver is still current.
     */
    internal fun recoverSubscribedCanvas(userId: String) {
        val mount = receivers.getOrPut(userId) { ScreenReceiver() }
        val now = SystemClock.elapsedRealtime()
        if (!mount.subscriptionRestored(now)) return
        scope.launch {
            if (closed || userId !in screens || publications.isMissing(userId) || receivers[userId] !== mount) return@launch
            delay(900)
            if (closed || receivers[userId] !== mount || mount.receivedPicture) return@launch
            if (mount.markWaiting()) changed()
            if (!mount.canRestartWithoutPicture(SystemClock.elapsedRealtime(), now, subscribing.contains(userId))) return@launch
            if (engine.getUserInfo(userId)?.isSubscribedScreenSharing == true) {
                mount.view?.let { renderView -> bindScreenCanvas(userId, renderView) }
            } else {
                requestScreenRecovery(userId, "no_first_frame")
            }
        }
    }

    /**
     * Keeps at most one watch per user and needs a receiver without a picture while in the
     * foreground. The delays put checks at about 6, 14, 30 and 60 s after start.
     */
    internal fun watchFirstPicture(userId: String) {
        val current = firstFrameJobs[userId]
        if (current?.isActive == true) return
        val mount = receivers[userId] ?: return
        if (mount.receivedPicture) return
        if (!foreground) return
        firstFrameJobs[userId] = scope.launch {
            val started = SystemClock.elapsedRealtime()
            var attempts = 0
            listOf(6_000L, 8_000L, 16_000L, 30_000L).forEach { delayMillis ->
                delay(delayMillis)
                val current = receivers[userId] ?: return@launch
                if (closed || current.receivedPicture || userId !in screens) return@launch
                // return@forEach skips to the next delay, so an off-screen or backgrounded view
                // just waits for the next check.
                if (!foreground || !mediaReady || publications.isMissing(userId) || current.view?.isShown != true) return@forEach
                if (current.markWaiting()) changed()
                // canRestartWithoutPicture receives the watch start time and whether a subscribe
                // is in progress, and decides whether this check may act.
                if (!current.canRestartWithoutPicture(SystemClock.elapsedRealtime(), started, userId in subscribing)) return@forEach
                if (engine.getUserInfo(userId)?.isSubscribedScreenSharing != true) {
                    requestScreenRecovery(userId, "no_first_frame")
                    return@forEach
                }
                // At most two unsubscribe/resubscribe cycles; the next eligible check ends the
                // watch.
                if (attempts >= 2) return@launch
                attempts += 1
                val confirmation = CompletableDeferred<Unit>()
                // Registered before unsubscribing so the NoSubscribe callback can complete it.
                unsubscribeAcks[userId] = confirmation
                try {
                    val stop = engine.subscribeRemoteVideoStream(userId, screenTrack, false)
                    diagnostics.record("screen_unsubscribe", "reason" to "no_first_frame", "code" to stop)
                    // Waits up to 1.5 s only if the unsubscribe call returned 0; on timeout it
                    // goes on to resubscribe anyway.
                    if (stop == 0) withTimeoutOrNull(1_500) { confirmation.await() }
                } finally {
                    if (unsubscribeAcks[userId] === confirmation) unsubscribeAcks.remove(userId)
                    // Runs in finally, so a cancelled wait still resubscribes if the screen is
                    // still current and not missing.
                    if (!closed && userId in screens && !publications.isMissing(userId) && receivers[userId] === current) {
                        val subscribe = engine.subscribeRemoteVideoStream(userId, screenTrack, true)
                        diagnostics.record("screen_resubscribe", "reason" to "no_first_frame", "code" to subscribe)
                    }
                }
            }
        }
    }

    /**
     * Needs foreground, a completed join and a visible screen, and allows one active job per user.
     * Reasons that force a view repair also need mount.canRepair. Checks run at about 0.6, 2.6 and
     * 7.6 s.
     */
    internal fun requestScreenRecovery(userId: String, reason: String) {
        if (!foreground || !mediaReady || userId !in screens) return
        if (screenRetries[userId]?.isActive == true) return
        val forceView = reason == "decode_no_render" || reason == "bind_error"
        val mount = receivers[userId]
        val renderView = mount?.view
        if (forceView && mount?.canRepair(SystemClock.elapsedRealtime()) != true) return
        screenRetries[userId] = scope.launch {
            listOf(600L, 2_000L, 5_000L).forEach { delayMillis ->
                delay(delayMillis)
                if (closed || !foreground || !mediaReady || userId !in screens || publications.isMissing(userId)) return@launch
                // Unknown user info skips to the next check; a user who stopped sharing ends the
                // job.
                val remote = engine.getUserInfo(userId) ?: return@forEach
                if (!remote.isHasScreenSharing) return@launch
                // Subscribes only when no unsubscribe is pending, the engine reports us
                // unsubscribed and no subscribe is already in progress.
                if (userId !in unsubscribeAcks && !remote.isSubscribedScreenSharing && userId !in subscribing) {
                    val code = engine.subscribeRemoteVideoStream(userId, screenTrack, true)
                    diagnostics.record("screen_resubscribe", "reason" to reason, "code" to code)
                }
                // The canvas repair is tried only on the first check, and only while the captured
                // view still belongs to the current receiver.
                if (delayMillis == 600L && forceView && mount != null && renderView != null &&
                    mount.owns(renderView, receivers[userId]) && mount.needsCanvasRepair(reason == "bind_error")
                ) {
                    mount.repair(SystemClock.elapsedRealtime())
                    diagnostics.record("screen_view_repair", "reason" to reason)
                    changed()
                }
                // The job ends as soon as the engine reports the screen subscribed.
                if (remote.isSubscribedScreenSharing) return@launch
            }
        }
    }

    /**
     * New auth must match our user, channel and app, or check throws. The expiry and chat token
     * are updated only after the engine accepts the refresh.
     */
    fun refreshChannelAuth(updated: JoinResponse.Artc) {
        val auth = updated.info
        check(
            auth.userId == identity && auth.channelId == credentials.info.channelId &&
                auth.appId == credentials.info.appId
        )
        check(engine.refreshAuthInfo(auth) == 0) { "ARTC channel authorization refresh failed" }
        authExpirySeconds = auth.timestamp
        chat.updateToken(updated.chatToken)
    }

    fun updateChatToken(value: String) = chat.updateToken(value)

    suspend fun send(id: String, topic: String, payload: String) {
        chat.send(id, topic, payload)
    }

    /**
     * Viewers cannot share. It waits for any previous capture to release its input, then re-checks
     * because close() or another share() may have run during the wait.
     */
    suspend fun share(data: Intent?, width: Int, height: Int) {
        check(!credentials.viewer)
        check(!closed)
        inputReleased.await()
        check(capture == null && !closed)
        diagnostics.record("screen_start", "width" to width, "height" to height)
        // Fixed screen encoder settings; setting them must succeed before capture starts.
        val encoding = AliRtcEngine.AliRtcScreenShareEncoderConfiguration()
        encoding.dimensions = AliRtcEngine.AliRtcVideoDimensions(0, 0)
        encoding.frameRate = 24
        encoding.bitrate = 1_500
        encoding.keyFrameInterval = 1_000
        check(engine.setScreenShareEncoderConfiguration(encoding) == 0) { "屏幕编码器配置失败" }
        // A stop report from the capture counts only while that capture is still current and the
        // meeting is open.
        val source = ArtcScreenCapture(application, engine, maxOf(width, height), diagnostics) { stopped ->
            scope.launch {
                if (!closed && capture === stopped) onShareStopped()
            }
        }
        // The publish deferred and the sharing flag are set before capture starts, so early
        // publish or display-exception callbacks are routed.
        val published = CompletableDeferred<Unit>()
        screenPublished = published
        capture = source
        sharing = true
        try {
            // start must return true within 15 s; a timeout or false both fail the share.
            check(withTimeoutOrNull(15_000) { shareStart(source, checkNotNull(data)) } == true) { "系统录屏未送出首帧" }
            // If the publish callback does not arrive within 10 s, the engine's flag is checked
            // once more before failing.
            if (!engine.isScreenSharePublished) {
                withTimeoutOrNull(10_000) { published.await() }
                    ?: check(engine.isScreenSharePublished) { "屏幕共享发布失败，请重试" }
            }
        } catch (error: Exception) {
            // Rolls back only if this call's capture is still current, then rethrows.
            if (capture === source) stopSharing()
            throw error
        } finally {
            if (screenPublished === published) screenPublished = null
        }
    }

    /**
     * Safe to call repeatedly. The capture's close result becomes inputReleased so the next
     * share() or close() waits for it.
     */
    fun stopSharing() {
        diagnostics.record("screen_stop", "was_sharing" to sharing)
        sharing = false
        screenPublished?.cancel()
        screenPublished = null
        capture?.let { inputReleased = it.close() }
        capture = null
    }

    /**
     * The synchronous part stops chat, jobs, pending waits and sharing. On IO it then waits for
     * capture release, leaves the channel, and destroys the engine, whose callback completes
     * released on Main; destroy errors complete it with false.
     */
    fun close() {
        if (closed) return
        closed = true
        publications.clear()
        chat.close()
        firstFrameJobs.values.forEach(Job::cancel)
        firstFrameJobs.clear()
        screenRetries.values.forEach(Job::cancel)
        screenRetries.clear()
        micPublished?.cancel()
        val released = CompletableDeferred<Boolean>()
        // Swapped in before the background work, so awaitPreviousRelease in the next meeting waits
        // for this engine to be destroyed.
        previousRelease = released
        stopSharing()
        scope.launch(Dispatchers.IO) {
            inputReleased.await()
            var waitForLeave = false
            try {
                engine.unRegisterAudioVolumeObserver()
                val inCall = engine.isInCall
                // Waits for the leave callback only if the leave call returned 0 and we were in a
                // call beforehand.
                waitForLeave = engine.leaveChannel() == 0 && inCall
            } catch (error: Exception) {
                diagnostics.record("artc_leave_error", "type" to error.javaClass.simpleName)
            }
            // artc_leave_timeout is recorded only when waiting was attempted and 5 s passed
            // without onLeaveChannelResult.
            if (waitForLeave) withTimeoutOrNull(5_000) { channelLeft.await() }
                ?: diagnostics.record("artc_leave_timeout")
            diagnostics.record("artc_release_start")
            try {
                engine.destroy { scope.launch(Dispatchers.Main) { released.complete(true) } }
            } catch (error: Exception) {
                diagnostics.record("artc_release_error", "type" to error.javaClass.simpleName)
                released.complete(false)
            }
        }
    }

    /**
     * Shared by all instances: the transport history across networks, and the release signal of
     * the most recently closed meeting.
     */
    companion object {
        private const val AUDIO_JITTER_BUFFER_LIMIT_MS = 200
        const val JOIN_TIMEOUT_MS = 45_000L
        private const val PUBLICATION_GRACE_MS = 4_000L
        private const val TAG = "TongpingArtc"
        // The engine's error code for a signalling heartbeat timeout.
        private const val ERR_SIGNAL_HEARTBEAT_TIMEOUT = 0x0102020C
        internal val transportHistory = ArtcTransportHistory()
        internal var previousRelease: CompletableDeferred<Boolean> = CompletableDeferred(true)
        val screenTrack: AliRtcEngine.AliRtcVideoTrack = AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen

        /**
         * True only if the previous meeting's engine destroy finished successfully within
         * JOIN_TIMEOUT_MS. The initial value is completed with true, so the first meeting passes
         * at once.
         */
        suspend fun awaitPreviousRelease(): Boolean =
            withTimeoutOrNull(JOIN_TIMEOUT_MS) { previousRelease.await() } == true
    }
}
