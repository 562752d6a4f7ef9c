/*
 * Stand-in for the LiveKit Android client's tracks: a screencast track whose capturer makes a
 * frame when capture starts and when asked, remote video tracks fed from it in-process, and the
 * capture and encoding option classes. No pixels, no encoder, no MediaProjection.
 */
package io.livekit.android.room.track

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import io.livekit.android.room.track.video.VideoSinkVisibility
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

abstract class Track internal constructor(val name: String) {
    enum class Source { MICROPHONE, SCREEN_SHARE }

    data class Dimensions(val width: Int, val height: Int)
}

class TrackPublication internal constructor(val sid: String, val name: String, val source: Track.Source, val track: Track?)

/** The microphone's track; no audio is carried. */
internal class MicrophoneTrack(name: String) : Track(name)

abstract class VideoTrack internal constructor(name: String) : Track(name) {
    internal val sinks = CopyOnWriteArrayList<VideoSink>()

    open fun addRenderer(renderer: VideoSink) {
        sinks.addIfAbsent(renderer)
    }

    open fun removeRenderer(renderer: VideoSink) {
        sinks.remove(renderer)
    }

    internal open fun deliver(frame: VideoFrame) {
        sinks.forEach { it.onFrame(frame) }
    }
}

/** A subscriber's copy of another participant's video track; frames come from that track in-process. */
class RemoteVideoTrack internal constructor(
    name: String,
    private val adaptiveStream: Boolean,
    private val source: LocalScreencastVideoTrack,
) : VideoTrack(name) {
    private val visibilities = ConcurrentHashMap<VideoSink, VideoSinkVisibility>()
    @Volatile private var streamEnabled = true

    fun addRenderer(renderer: VideoSink, visibility: VideoSinkVisibility) {
        visibilities[renderer] = visibility
        visibility.tracks.addIfAbsent(this)
        addRenderer(renderer)
    }

    override fun addRenderer(renderer: VideoSink) {
        super.addRenderer(renderer)
        visibilityChanged()
    }

    override fun removeRenderer(renderer: VideoSink) {
        super.removeRenderer(renderer)
        visibilities.remove(renderer)?.let { vis -> if (vis !in visibilities.values) vis.tracks.remove(this) }
        visibilityChanged()
    }

    /** With adaptive stream the track is paused while no renderer is visible; one without a hint counts as visible. */
    internal fun visibilityChanged() {
        streamEnabled = !adaptiveStream || sinks.any { visibilities[it]?.isVisible() ?: true }
    }

    override fun deliver(frame: VideoFrame) {
        if (streamEnabled) super.deliver(frame)
    }

    internal fun attach() {
        source.subscribers.addIfAbsent(this)
    }

    internal fun detach() {
        source.subscribers.remove(this)
    }
}

class LocalScreencastVideoTrack internal constructor(
    name: String,
    private val context: Context,
    private val options: LocalVideoTrackOptions,
    private val processor: VideoProcessor?,
    private val onStop: (Track) -> Unit,
) : VideoTrack(name) {
    internal val subscribers = CopyOnWriteArrayList<RemoteVideoTrack>()
    @Volatile internal var disposed = false
        private set
    @Volatile private var capturing = false
    private var notificationId: Int? = null
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    init {
        processor?.setSink { deliver(it) }
    }

    /** Shows the capture notification, as the capture service's foreground notification would. */
    fun startForegroundService(notificationId: Int, notification: Notification) {
        notifications.notify(notificationId, notification)
        this.notificationId = notificationId
    }

    fun startCapture() {
        check(!disposed) { "track disposed" }
        if (capturing) return
        capturing = true
        processor?.onCapturerStarted(true)
        captureFrame()
    }

    /** Test hook: the screen content changed, so the capturer makes one frame. */
    fun simulateScreenChange() {
        if (capturing) captureFrame()
    }

    /** Test hook: capture stopped by itself (the system ended the projection); calls the onStop callback. */
    fun simulateSystemStop() {
        if (!capturing) return
        stop()
        onStop(this)
    }

    fun stop() {
        if (capturing) {
            capturing = false
            processor?.onCapturerStopped()
        }
        notificationId?.let { notifications.cancel(it) }
        notificationId = null
    }

    fun dispose() {
        stop()
        disposed = true
        processor?.setSink(null)
        sinks.clear()
    }

    override fun deliver(frame: VideoFrame) {
        if (disposed) return
        super.deliver(frame)
        subscribers.forEach { it.deliver(frame) }
    }

    private fun captureFrame() {
        val size = options.captureParams
        val frame = VideoFrame(ScreenBuffer(size.width, size.height), 0, System.nanoTime())
        try {
            if (processor != null) processor.onFrameCaptured(frame) else deliver(frame)
        } finally {
            frame.release()
        }
    }

    /** Holds no pixels, so reaching zero references frees nothing. */
    private class ScreenBuffer(override val width: Int, override val height: Int) : VideoFrame.Buffer {
        override fun retain() {}
        override fun release() {}
    }
}

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int, val adaptOutputToDimensions: Boolean = true)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

data class CustomVideoPreset(val capture: VideoCaptureParameter, val encoding: VideoEncoding)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)
