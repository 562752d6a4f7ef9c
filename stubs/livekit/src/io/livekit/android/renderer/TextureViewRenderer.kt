/*
 * Stand-in for the LiveKit Android client's TextureViewRenderer: a TextureView that takes frames
 * once Room.initVideoRenderer has set it up and until release. It counts them instead of drawing.
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import java.util.concurrent.atomic.AtomicInteger
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    @Volatile private var ready = false
    private val frames = AtomicInteger()

    /** Frames taken while initialized and not released. */
    val renderedFrames: Int get() = frames.get()

    internal fun init() {
        ready = true
    }

    override fun onFrame(frame: VideoFrame) {
        if (ready) frames.incrementAndGet()
    }

    open fun release() {
        ready = false
    }
}
