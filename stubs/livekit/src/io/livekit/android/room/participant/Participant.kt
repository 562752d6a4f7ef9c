/*
 * Stand-in for the LiveKit Android client's participants: the local participant publishes and
 * sends into the in-process room; each remote participant mirrors another Room's local one.
 */
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Registry
import io.livekit.android.room.Room
import io.livekit.android.room.datastream.StreamBytesOptions
import io.livekit.android.room.datastream.StreamTextOptions
import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.MicrophoneTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import java.util.UUID
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.VideoProcessor

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = "vp8",
    val degradationPreference: RtpParameters.DegradationPreference? = null,
    val screenShareSimulcastLayers: List<CustomVideoPreset> = emptyList(),
)

class VideoTrackPublishOptions(val name: String?, val base: VideoTrackPublishDefaults, val source: Track.Source?)

abstract class Participant internal constructor() {
    data class Sid(val value: String)
    data class Identity(val value: String)

    abstract val sid: Sid
    abstract val identity: Identity?
    abstract val name: String?
    abstract val connectionQuality: ConnectionQuality

    /** Keyed by publication sid; guarded by Registry. */
    internal val publications = LinkedHashMap<String, TrackPublication>()

    val trackPublications: Map<String, TrackPublication>
        get() = synchronized(Registry) { LinkedHashMap(publications) }

    /** No audio is carried, so nobody is heard speaking. */
    val isSpeaking: Boolean get() = false

    /**
     * Any microphone publication counts as enabled here, since this stub keeps no mute state;
     * LiveKit also requires that publication to be unmuted.
     */
    fun isMicrophoneEnabled(): Boolean = trackPublications.values.any { it.source == Track.Source.MICROPHONE }
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    override var sid = Sid("")
        private set
    override var identity: Identity? = null
        private set
    override var name: String? = null
        private set

    /**
     * This stub derives the local participant's quality from the room's own state: UNKNOWN with no
     * room code, LOST while reconnecting, otherwise GOOD. In LiveKit the server reports it, and it
     * starts as UNKNOWN.
     */
    override val connectionQuality: ConnectionQuality
        get() = when {
            room.code == null -> ConnectionQuality.UNKNOWN
            room.reconnecting -> ConnectionQuality.LOST
            else -> ConnectionQuality.GOOD
        }

    internal fun joined(identity: Identity, name: String) {
        this.identity = identity
        this.name = name
        sid = Sid(newSid("PA_"))
    }

    /** Publishes or unpublishes the microphone; false while not connected. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (!room.connected) return false
        val current = getTrackPublication(Track.Source.MICROPHONE)
        if (enabled && current == null) {
            Registry.publish(room, TrackPublication(newSid("TR_"), "microphone", Track.Source.MICROPHONE, MicrophoneTrack("microphone")))
        } else if (!enabled && current != null) {
            Registry.unpublish(room, current)
        }
        return true
    }

    fun createScreencastTrack(
        name: String = "",
        mediaProjectionPermissionResultData: Intent,
        options: LocalVideoTrackOptions = room.screenShareTrackCaptureDefaults,
        videoProcessor: VideoProcessor? = null,
        onStop: (Track) -> Unit = {},
    ): LocalScreencastVideoTrack = LocalScreencastVideoTrack(name, room.context, options, videoProcessor, onStop)

    suspend fun publishVideoTrack(track: LocalScreencastVideoTrack, options: VideoTrackPublishOptions): Boolean {
        if (!room.connected || track.disposed || trackPublications.values.any { it.track === track }) return false
        Registry.publish(room, TrackPublication(newSid("TR_"), options.name ?: track.name, options.source ?: Track.Source.SCREEN_SHARE, track))
        return true
    }

    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        val publication = trackPublications.values.firstOrNull { it.track === track } ?: return
        Registry.unpublish(room, publication)
        if (stopOnUnpublish) (track as? LocalScreencastVideoTrack)?.stop()
    }

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }

    suspend fun sendText(text: String, options: StreamTextOptions = StreamTextOptions()): Result<Unit> {
        return room.send(text.toByteArray().size) { peer, from -> peer.receiveText(options.topic, text, from) }
    }

    suspend fun sendBytes(bytes: ByteArray, options: StreamBytesOptions): Result<Unit> {
        val copy = bytes.copyOf()
        return room.send(copy.size) { peer, from -> peer.receiveBytes(options.topic, copy, from) }
    }
}

class RemoteParticipant internal constructor(private val room: Room, private val peer: LocalParticipant) : Participant() {
    override val sid = peer.sid
    override val identity = peer.identity
    override val name = peer.name
    override val connectionQuality: ConnectionQuality get() = peer.connectionQuality

    /** Called under Registry's lock. */
    internal fun mirror(publication: TrackPublication, announce: Boolean) {
        val source = publication.track
        val track = if (source is LocalScreencastVideoTrack) {
            RemoteVideoTrack(publication.name, room.options.adaptiveStream, source).also { it.attach() }
        } else {
            MicrophoneTrack(publication.name)
        }
        val copy = TrackPublication(publication.sid, publication.name, publication.source, track)
        publications[copy.sid] = copy
        if (announce) room.emit(RoomEvent.TrackPublished(room, copy, this))
    }

    /** Called under Registry's lock. */
    internal fun unmirror(sid: String, announce: Boolean) {
        val copy = publications.remove(sid) ?: return
        (copy.track as? RemoteVideoTrack)?.detach()
        if (announce) room.emit(RoomEvent.TrackUnpublished(room, copy, this))
    }
}

private fun newSid(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(12)
