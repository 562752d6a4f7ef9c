/*
 * Stand-in for the LiveKit Android client's Room: an in-process room. connect decodes a token
 * from the token service stand-in (stubs/README.md) and joins a process-wide registry keyed by
 * room code, so Rooms in one process with the same code meet. No server, no media.
 */
package io.livekit.android.room

import android.content.Context
import android.util.Base64
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.datastream.incoming.ByteStreamReceiver
import io.livekit.android.room.datastream.incoming.TextStreamReceiver
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.withContext
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject

class Room internal constructor(internal val context: Context, internal val options: RoomOptions) {
    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable<RoomEvent>(eventFlow)
    val localParticipant = LocalParticipant(this)
    /**
     * This stub always sets it. In the LiveKit client it is null unless the room's audio handler
     * is an AudioSwitchHandler.
     */
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler(context)

    /** Guarded by Registry. */
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(Registry) { LinkedHashMap(remotes) }

    private val textHandlers = ConcurrentHashMap<String, (TextStreamReceiver, Participant.Identity) -> Unit>()
    private val byteHandlers = ConcurrentHashMap<String, (ByteStreamReceiver, Participant.Identity) -> Unit>()

    private var captureDefaults = LocalVideoTrackOptions(isScreencast = true)
    private var publishDefaults = VideoTrackPublishDefaults()
    val screenShareTrackCaptureDefaults: LocalVideoTrackOptions get() = captureDefaults
    val screenShareTrackPublishDefaults: VideoTrackPublishDefaults get() = publishDefaults

    /** The room code while joined; written under Registry's lock. */
    @Volatile internal var code: String? = null
    @Volatile internal var reconnecting = false
    internal val connected: Boolean get() = code != null && !reconnecting

    private val bytesSent = AtomicLong()
    private val packetsSent = AtomicLong()
    private val bytesReceived = AtomicLong()
    private val packetsReceived = AtomicLong()

    /** url is not dialled; the token names the room, identity and name. */
    suspend fun connect(url: String, token: String) {
        require(token.startsWith(TOKEN_PREFIX)) { "not a token of the token service stand-in" }
        val json = Base64.decode(token.substring(TOKEN_PREFIX.length), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claims = JSONObject(String(json, Charsets.UTF_8))
        withContext(Dispatchers.Main.immediate) { audioSwitchHandler?.start() }
        listOf(bytesSent, packetsSent, bytesReceived, packetsReceived).forEach { it.set(0) }
        Registry.join(this, claims.getString("room"), Participant.Identity(claims.getString("identity")), claims.optString("name"))
        emit(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (!Registry.leave(this)) return
        audioSwitchHandler?.stop()
        emit(RoomEvent.Disconnected(this))
    }

    /** Test hook: the link to the server dropped and the client is trying again. */
    fun simulateReconnecting() {
        if (code == null || reconnecting) return
        reconnecting = true
        emit(RoomEvent.Reconnecting(this))
    }

    /** Test hook: the link came back after simulateReconnecting. */
    fun simulateReconnected() {
        if (code == null || !reconnecting) return
        reconnecting = false
        emit(RoomEvent.Reconnected(this))
    }

    /** Test hook: the connection was lost for good; the same as a disconnect the app did not ask for. */
    fun simulateDisconnect() = disconnect()

    fun registerTextStreamHandler(topic: String, handler: (TextStreamReceiver, Participant.Identity) -> Unit) {
        textHandlers[topic] = handler
    }

    fun registerByteStreamHandler(topic: String, handler: (ByteStreamReceiver, Participant.Identity) -> Unit) {
        byteHandlers[topic] = handler
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        viewRenderer.init()
    }

    fun setScreenShareTrackCaptureDefaults(defaults: LocalVideoTrackOptions) {
        captureDefaults = defaults
    }

    fun setScreenShareTrackPublishDefaults(defaults: VideoTrackPublishDefaults) {
        publishDefaults = defaults
    }

    /** One audio outbound-rtp row counting what this Room sent since it connected. */
    fun getPublisherRTCStats(callback: (RTCStatsReport) -> Unit) =
        callback(report("outbound-rtp", "bytesSent" to bytesSent.get(), "packetsSent" to packetsSent.get()))

    /** One audio inbound-rtp row counting what this Room received since it connected. */
    fun getSubscriberRTCStats(callback: (RTCStatsReport) -> Unit) =
        callback(report("inbound-rtp", "bytesReceived" to bytesReceived.get(), "packetsReceived" to packetsReceived.get()))

    /**
     * Both stats calls run the callback at once on the caller's thread, whereas the LiveKit client
     * gets stats from WebRTC and answers later on another thread. These counters count data-stream
     * bytes, though the row is marked audio.
     */
    private fun report(type: String, vararg counters: Pair<String, Long>): RTCStatsReport {
        if (code == null) return RTCStatsReport(emptyMap())
        val id = "$type-0"
        return RTCStatsReport(mapOf(id to RTCStats(type, id, mapOf<String, Any>("kind" to "audio") + counters)))
    }

    internal fun emit(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }

    /** Hands data to every connected peer, with this participant's identity. */
    internal fun send(size: Int, deliver: (Room, Participant.Identity) -> Unit): Result<Unit> {
        val from = localParticipant.identity
        if (!connected || from == null) return Result.failure(IllegalStateException("not connected"))
        bytesSent.addAndGet(size.toLong())
        packetsSent.addAndGet(packets(size))
        // Each peer's delivery runs on the sender's thread before send returns. The LiveKit client
        // instead gets data from the server on its own threads.
        Registry.peers(this).filter { it.connected }.forEach { deliver(it, from) }
        return Result.success(Unit)
    }

    internal fun receiveText(topic: String, text: String, from: Participant.Identity) {
        counted(text.toByteArray().size)
        textHandlers[topic]?.invoke(TextStreamReceiver(text.chunked(CHUNK).asFlow()), from)
    }

    internal fun receiveBytes(topic: String, bytes: ByteArray, from: Participant.Identity) {
        counted(bytes.size)
        val chunks = (bytes.indices step CHUNK).map { bytes.copyOfRange(it, minOf(it + CHUNK, bytes.size)) }
        byteHandlers[topic]?.invoke(ByteStreamReceiver(chunks.asFlow()), from)
    }

    private fun counted(size: Int) {
        bytesReceived.addAndGet(size.toLong())
        packetsReceived.addAndGet(packets(size))
    }

    /** Called under Registry's lock. */
    internal fun addRemote(peer: LocalParticipant, announce: Boolean) {
        val remote = RemoteParticipant(this, peer)
        peer.publications.values.forEach { remote.mirror(it, announce = false) }
        remotes[peer.identity!!] = remote
        if (announce) emit(RoomEvent.ParticipantConnected(this, remote))
    }

    /** Called under Registry's lock. */
    internal fun removeRemote(identity: Participant.Identity, announce: Boolean) {
        val remote = remotes.remove(identity) ?: return
        remote.publications.keys.toList().forEach { remote.unmirror(it, announce = false) }
        if (announce) emit(RoomEvent.ParticipantDisconnected(this, remote))
    }

    internal fun remote(identity: Participant.Identity?): RemoteParticipant? = remotes[identity]

    private companion object {
        const val TOKEN_PREFIX = "lkstub."
        const val CHUNK = 15_000

        /**
         * Packets are estimated as one per 15,000-byte chunk, with at least one, instead of being
         * counted on the wire. So 0 bytes count as 1 and 30,001 bytes count as 3.
         */
        fun packets(size: Int) = maxOf(1, (size + CHUNK - 1) / CHUNK).toLong()
    }
}

/** The process-wide rooms, keyed by room code. Its lock guards every Room's membership and publications. */
internal object Registry {
    private val rooms = HashMap<String, MutableList<Room>>()

    fun peers(room: Room): List<Room> = synchronized(this) {
        room.code?.let { code -> rooms[code].orEmpty().filter { it !== room } }.orEmpty()
    }

    fun join(room: Room, code: String, identity: Participant.Identity, name: String) {
        // One connection per identity: an older one with the same identity is dropped.
        val older = synchronized(this) { rooms[code]?.firstOrNull { it !== room && it.localParticipant.identity == identity } }
        older?.disconnect()
        synchronized(this) {
            leave(room)
            room.localParticipant.joined(identity, name)
            val members = rooms.getOrPut(code) { mutableListOf() }
            members.forEach { other ->
                room.addRemote(other.localParticipant, announce = false)
                other.addRemote(room.localParticipant, announce = true)
            }
            members.add(room)
            room.code = code
            room.reconnecting = false
        }
    }

    /** False when the room was in none. */
    fun leave(room: Room): Boolean = synchronized(this) {
        val code = room.code ?: return false
        val members = rooms.getValue(code)
        members.remove(room)
        if (members.isEmpty()) rooms.remove(code)
        room.code = null
        room.reconnecting = false
        val identity = room.localParticipant.identity!!
        members.forEach { it.removeRemote(identity, announce = true) }
        room.remoteParticipants.keys.forEach { room.removeRemote(it, announce = false) }
        room.localParticipant.publications.clear()
        true
    }

    fun publish(room: Room, publication: TrackPublication) = synchronized(this) {
        val local = room.localParticipant
        local.publications[publication.sid] = publication
        peers(room).forEach { it.remote(local.identity)?.mirror(publication, announce = true) }
    }

    fun unpublish(room: Room, publication: TrackPublication) = synchronized(this) {
        val local = room.localParticipant
        if (local.publications.remove(publication.sid) == null) return@synchronized
        peers(room).forEach { it.remote(local.identity)?.unmirror(publication.sid, announce = true) }
    }
}
