/*
 * Stand-in for the WebRTC classes that the LiveKit Android client ships (livekit.org.webrtc):
 * frames, sinks, processors and stats reports as plain Kotlin, with no native code.
 */
package livekit.org.webrtc

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/** A frame owns one reference to its buffer; retain and release count references on it. */
class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun retain()
        fun release()
    }

    val rotatedWidth: Int get() = if (rotation % 180 == 0) buffer.width else buffer.height
    val rotatedHeight: Int get() = if (rotation % 180 == 0) buffer.height else buffer.width

    fun retain() = buffer.retain()
    fun release() = buffer.release()
}

/** Sits between a capturer and its video source: captured frames go in, setSink's sink gets what comes out. */
interface VideoProcessor {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
    fun setSink(sink: VideoSink?)
}

class RtpParameters private constructor() {
    enum class DegradationPreference { MAINTAIN_FRAMERATE }
}

class RTCStats(val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)
