/*
 * The screen track's video processor. Captured frames pass straight to the sink; while the screen
 * stays still the capturer makes no frames, so the last one is sent again every REPEAT_MS with a
 * later timestamp, which keeps a picture at receivers that join or resubscribe meanwhile.
 */
package com.belvetro.dev

import android.os.Handler
import android.os.Looper
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

class FrameRepeatProcessor : VideoProcessor {
    private val handler = Handler(Looper.getMainLooper())
    private val repeat = Runnable { repeatLast() }
    private val lock = Any()
    private var sink: VideoSink? = null
    /** Retained until replaced, until capture stops, or until close. */
    private var last: VideoFrame? = null
    /** System.nanoTime() when last arrived, to move its timestamp on by the time since. */
    private var lastAt = 0L
    private var closed = false

    override fun setSink(sink: VideoSink?) {
        synchronized(lock) { this.sink = sink }
    }

    override fun onCapturerStarted(success: Boolean) {}

    override fun onCapturerStopped() {
        handler.removeCallbacks(repeat)
        synchronized(lock) { dropLast() }
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        val target = synchronized(lock) {
            if (closed) return
            frame.retain()
            dropLast()
            last = frame
            lastAt = System.nanoTime()
            sink
        }
        target?.onFrame(frame)
        handler.removeCallbacks(repeat)
        handler.postDelayed(repeat, REPEAT_MS)
    }

    private fun repeatLast() {
        val (target, copy) = synchronized(lock) {
            val held = last ?: return
            val target = sink ?: return
            // The copy holds its own reference to the shared buffer.
            held.buffer.retain()
            target to VideoFrame(held.buffer, held.rotation, held.timestampNs + (System.nanoTime() - lastAt))
        }
        try {
            target.onFrame(copy)
        } finally {
            copy.release()
        }
        handler.postDelayed(repeat, REPEAT_MS)
    }

    /** Stops repeating and releases the retained frame; later frames are dropped. */
    fun close() {
        handler.removeCallbacks(repeat)
        synchronized(lock) {
            closed = true
            sink = null
            dropLast()
        }
    }

    private fun dropLast() {
        last?.release()
        last = null
    }

    private companion object {
        const val REPEAT_MS = 450L
    }
}
