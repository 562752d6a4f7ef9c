/*
 * Runs screen capture on a private handler thread: start posts the MediaProjection and
 * VirtualDisplay setup there, and the projection callback, display listener, image listener and
 * delayed runnables are all delivered on that same handler, so the mutable fields are only touched
 * from it. Images flow from imageAvailable to readLatest, pack and send, then on to
 * ArtcScreenPublisher, with pack writing into the reused lastFrame buffer. Size changes from the
 * projection callback or display listener go through resize, which clears lastFrame so the next
 * pack allocates a buffer of the new size. close may be called from any thread and tears
 * everything down on the handler before quitting the thread.
 */
package com.belvetro.dev

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

import com.alivc.rtc.AliRtcEngine

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Captures the screen through MediaProjection into an ImageReader on its own HandlerThread and
 * pushes the latest RGBA frame to the engine, re-sending the last frame every 400 ms while the
 * screen does not change.
 */
internal class ArtcScreenCapture(
    private val context: Context,
    engine: AliRtcEngine,
    private val longEdge: Int,
    private val diagnostics: DiagnosticLog,
    private val onStopped: (ArtcScreenCapture) -> Unit
) {
    private val publisher = ArtcScreenPublisher(engine)
    private val thread = HandlerThread("MeetingScreenInput").also { it.start() }
    private val handler = Handler(thread.looper)
    /**
     * The only flag read across threads; once close sets it, the frame path, resize and end all
     * return early.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Completes on the first frame the engine accepts, or fails on setup error or close; start
     * suspends on it.
     */
    private val ready = CompletableDeferred<Unit>()
    /**
     * Completes once teardown on the handler has finished, and is what close returns.
     */
    private val released = CompletableDeferred<Unit>()
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    /**
     * On API 32 and later the virtual display keeps one square surface and only the content region
     * inside it changes; earlier versions resize the reader and display instead.
     */
    private val fixedSurface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
    /**
     * Even edge of at least 2: longEdge 1281 gives 1280, and longEdge 1 gives 0, which is raised
     * to 2.
     */
    private val surfaceEdge = (longEdge / 2 * 2).coerceAtLeast(2)
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var content: ScreenContentRegion? = null
    private var publishing = false
    /**
     * True while a throttled read is posted, so further image callbacks are ignored until
     * readPending runs.
     */
    private var readScheduled = false
    private var lastSentAt = 0L
    /**
     * Also the buffer that pack reuses; setting it to null forces a fresh allocation at the
     * current size.
     */
    private var lastFrame: AliRtcEngine.AliRtcRawDataFrame? = null
    /**
     * captured and sent count frames since lastStatsAt, and lastError keeps the latest nonzero
     * push result.
     */
    private var captured = 0L
    private var sent = 0L
    private var lastStatsAt = 0L
    private var lastError = 0
    /**
     * Reads whatever image is newest when it runs, not the one that triggered the scheduling.
     */
    private val readPending = Runnable {
        readScheduled = false
        if (!closing.get()) reader?.let(::readLatest)
    }
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() = end("system_stop")
        override fun onCapturedContentResize(width: Int, height: Int) = resize(width, height)
    }
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) = Unit
        // Below API 34 this listener is the only resize source; it reports the default display's
        // full real size.
        override fun onDisplayChanged(id: Int) {
            if (id == Display.DEFAULT_DISPLAY) {
                val metrics = displayMetrics()
                resize(metrics.widthPixels, metrics.heightPixels)
            }
        }
        override fun onDisplayRemoved(id: Int) = Unit
    }
    private val repeatFrame = object : Runnable {
        override fun run() {
            if (closing.get()) return
            try {
                // Re-send the last frame while the screen stays static.
                if (SystemClock.elapsedRealtime() - lastSentAt >= 400L) {
                    lastFrame?.let(::send)
                }
                // Reschedules itself every 400 ms until close clears the handler queue; any
                // exception from sending ends the capture.
                handler.postDelayed(this, 400L)
            } catch (e: Exception) {
                end("frame_${e.javaClass.simpleName}")
            }
        }
    }

    suspend fun start(grant: Intent) {
        // start returns only after ready resolves, that is after the first accepted frame, and
        // throws if setup fails or close runs first.
        handler.post {
            if (closing.get()) return@post
            try {
                val manager = context.getSystemService(MediaProjectionManager::class.java)
                // A null projection throws IllegalStateException here, which the catch below turns
                // into a failed ready and a close.
                val granted = checkNotNull(manager.getMediaProjection(Activity.RESULT_OK, grant)) {
                    "未取得系统录屏授权"
                }
                projection = granted
                granted.registerCallback(projectionCallback, handler)
                val metrics = displayMetrics()
                val (emittedWidth, emittedHeight) = size(metrics.widthPixels, metrics.heightPixels)
                if (fixedSurface) {
                    // The content region is computed only for the fixed square surface; otherwise
                    // it stays null and pack uses the image size.
                    content = screenContentRegion(surfaceEdge, metrics.widthPixels, metrics.heightPixels)
                }
                reader = if (fixedSurface) newReader(surfaceEdge, surfaceEdge)
                else newReader(emittedWidth, emittedHeight)
                // The display mirrors into the reader's surface at the reader's size, so images
                // arrive at exactly that size.
                display = checkNotNull(
                    granted.createVirtualDisplay(
                        "随行会议屏幕共享",
                        reader!!.width,
                        reader!!.height,
                        metrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        reader!!.surface,
                        null,
                        handler
                    )
                )
                // From API 34 size changes arrive through onCapturedContentResize instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    displayManager.registerDisplayListener(displayListener, handler)
                }
                publisher.start()
                // Set only after publisher.start succeeded, so close calls publisher.stop only in
                // that case.
                publishing = true
                diagnostics.record(
                    "screen_capture_start",
                    "width" to (content?.width ?: emittedWidth),
                    "height" to (content?.height ?: emittedHeight)
                )
                handler.postDelayed(repeatFrame, 400L)
            } catch (e: Exception) {
                // Has no effect if ready already completed; close then releases whatever had been
                // created.
                ready.completeExceptionally(e)
                close()
            }
        }
        ready.await()
    }

    private fun displayMetrics(): DisplayMetrics = DisplayMetrics().also {
        // getRealMetrics gives the full physical display size, not an area reduced by system bars.
        context.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(it)
    }

    /** Even-sized share dimensions, oriented like the display. */
    private fun size(width: Int, height: Int): Pair<Int, Int> {
        // The result of screenShareSize is truncated to even values of at least 2, then swapped
        // when the display is taller than wide.
        val (sourceWidth, sourceHeight) = screenShareSize(width, height, longEdge)
        val emittedWidth = (sourceWidth / 2 * 2).coerceAtLeast(2)
        val emittedHeight = (sourceHeight / 2 * 2).coerceAtLeast(2)
        return if (width >= height) emittedWidth to emittedHeight else emittedHeight to emittedWidth
    }

    /**
     * At most two images are buffered, and availability callbacks are delivered on the capture
     * handler.
     */
    private fun newReader(width: Int, height: Int): ImageReader =
        ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).apply {
            setOnImageAvailableListener(ImageReader.OnImageAvailableListener(::imageAvailable), handler)
        }

    private fun resize(displayWidth: Int, displayHeight: Int) {
        // Returns before setup has created the display and reader.
        val currentDisplay = display ?: return
        val oldReader = reader ?: return
        if (closing.get() || displayWidth <= 0 || displayHeight <= 0) return
        if (fixedSurface) {
            val next = screenContentRegion(surfaceEdge, displayWidth, displayHeight)
            if (next == content) return
            content = next
            // Dropping lastFrame makes pack allocate a buffer with the new content size.
            lastFrame = null
            diagnostics.record("screen_capture_resize", "width" to next.width, "height" to next.height)
            return
        }
        val (emittedWidth, emittedHeight) = size(displayWidth, displayHeight)
        // Skips the swap when the even-sized result matches the current reader.
        if (emittedWidth == oldReader.width && emittedHeight == oldReader.height) return
        try {
            val next = newReader(emittedWidth, emittedHeight)
            try {
                // The display is resized and pointed at the new surface before the old reader is
                // closed; if either step fails the new reader is closed and the error ends
                // capture.
                currentDisplay.resize(next.width, next.height, context.resources.displayMetrics.densityDpi)
                currentDisplay.surface = next.surface
            } catch (e: Exception) {
                next.close()
                throw e
            }
            reader = next
            lastFrame = null
            oldReader.close()
            diagnostics.record("screen_capture_resize", "width" to next.width, "height" to next.height)
        } catch (e: Exception) {
            end("resize_${e.javaClass.simpleName}")
        }
    }

    private fun imageAvailable(source: ImageReader) {
        // Ignores images from a reader that resize has replaced, and callbacks while a delayed
        // read is already pending.
        if (closing.get() || source !== reader || readScheduled) return
        // Keep at least 42 ms between sent frames.
        val wait = 42L - (SystemClock.elapsedRealtime() - lastSentAt)
        // If the last send was 30 ms ago, wait is 12, so the read is posted 12 ms later.
        if (wait <= 0) readLatest(source) else {
            readScheduled = true
            handler.postDelayed(readPending, wait)
        }
    }

    private fun readLatest(source: ImageReader) {
        try {
            // acquireLatestImage skips older queued images and returns null when none is ready;
            // use closes the image once pack has copied it, and the packed frame becomes lastFrame
            // before it is sent.
            source.acquireLatestImage()?.use {
                captured++
                pack(it)
            }?.also { frame -> lastFrame = frame; send(frame) }
        } catch (e: Exception) {
            end("image_${e.javaClass.simpleName}")
        }
    }

    private fun pack(image: Image): AliRtcEngine.AliRtcRawDataFrame {
        // With the fixed surface, the frame takes the content region's size instead of the whole
        // square image.
        val region = content
        val width = region?.width ?: image.width
        val height = region?.height ?: image.height
        val rowBytes = width * 4
        val plane = image.planes[0]
        // RGBA_8888 must give 4 bytes per pixel; otherwise IllegalStateException ends the capture
        // through readLatest.
        check(plane.pixelStride == 4)
        // Reusing the previous array is sound because every dimension change clears lastFrame
        // first.
        val frame = lastFrame ?: AliRtcEngine.AliRtcRawDataFrame().apply {
            format = AliRtcEngine.AliRtcVideoFormat.AliRtcVideoFormatRGBA
            this.width = width
            this.height = height
            lineSize = intArrayOf(width, width, width, width)
            videoFrameLength = rowBytes * height
            this.frame = ByteArray(videoFrameLength)
        }
        if (region == null) {
            copyScreenRgba(plane.buffer, plane.rowStride, rowBytes, height, frame.frame)
        } else region.copyPixels(plane.buffer, plane.rowStride, frame.frame)
        return frame
    }

    private fun send(frame: AliRtcEngine.AliRtcRawDataFrame) {
        if (closing.get()) return
        val now = SystemClock.elapsedRealtime()
        // lastSentAt drives both the 42 ms throttle and the 400 ms repeat check.
        lastSentAt = now
        frame.timestamp = now
        val result = publisher.send(frame)
        // The first accepted push completes ready and so releases start; later complete calls have
        // no effect.
        if (result == 0) { sent++; ready.complete(Unit) } else lastError = result
        // The first send only sets lastStatsAt; after that, stats are logged at most every 15 s,
        // e.g. 450 captured frames over 15000 ms gives capture_fps 30.
        if (lastStatsAt == 0L || now - lastStatsAt >= 15L * 1000L) {
            val elapsed = now - lastStatsAt
            if (lastStatsAt != 0L) diagnostics.record(
                "screen_frame_input",
                "capture_fps" to captured * 1000L / elapsed,
                "sent_fps" to sent * 1000L / elapsed,
                "elapsed" to elapsed,
                "code" to lastError,
                "width" to frame.width,
                "height" to frame.height
            )
            lastStatsAt = now
            captured = 0L
            sent = 0L
            lastError = 0
        }
    }

    private fun end(reason: String) {
        // Runs once per instance and not after close, so onStopped fires only for internal stops,
        // never for an external close.
        if (closing.get()) return
        diagnostics.record("screen_capture_end", "reason" to reason)
        close()
        onStopped(this)
    }

    /**
     * Logs a RuntimeException from one release step so the remaining steps still run.
     */
    private inline fun releasePart(action: () -> Unit) {
        try {
            action()
        } catch (e: RuntimeException) {
            diagnostics.record("screen_capture_release_error", "type" to e.javaClass.simpleName)
        }
    }

    fun close(): Deferred<Unit> {
        // Only the first call starts teardown; later calls just return the same released.
        if (closing.compareAndSet(false, true)) {
            // Wakes a start still waiting on ready with an exception; has no effect if a frame was
            // already accepted.
            ready.completeExceptionally(IllegalStateException("屏幕采集已结束"))
            // Posted at the front so it runs before queued reads and repeats, which it then
            // removes.
            handler.postAtFrontOfQueue {
                try {
                    handler.removeCallbacksAndMessages(null)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        releasePart { displayManager.unregisterDisplayListener(displayListener) }
                    }
                    releasePart { projection?.unregisterCallback(projectionCallback) }
                    // The display is released before its reader surface is closed, and the
                    // projection is stopped after both.
                    releasePart { display?.release() }
                    releasePart { reader?.close() }
                    releasePart { projection?.stop() }
                    lastFrame = null
                    if (publishing) releasePart { publisher.stop() }
                } finally {
                    // released completes and the thread quits even if a step outside releasePart
                    // throws.
                    released.complete(Unit)
                    thread.quitSafely()
                }
            }
        }
        return released
    }
}

/** Centres the display content, scaled to fit, inside a square surface of [edge] pixels. */
internal fun screenContentRegion(edge: Int, width: Int, height: Int): ScreenContentRegion {
    // With edge 1280 and a 1080x2400 display, scale is about 0.533, the content is 576x1280, and
    // the gaps are (1280-576)/2 = 352 horizontally and 0 vertically.
    val scale = edge.toDouble() / max(width, height)
    val contentWidth = (width * scale).roundToInt().coerceIn(1, edge)
    val contentHeight = (height * scale).roundToInt().coerceIn(1, edge)
    return ScreenContentRegion(
        (edge - contentWidth) / 2,
        (edge - contentHeight) / 2,
        contentWidth,
        contentHeight,
        (min(contentWidth, width) / 2 * 2).coerceAtLeast(2),
        (min(contentHeight, height) / 2 * 2).coerceAtLeast(2)
    )
}

/** Copies tightly packed RGBA rows out of a buffer whose rows may be padded to [stride] bytes. */
internal fun copyScreenRgba(buffer: ByteBuffer, stride: Int, rowBytes: Int, height: Int, target: ByteArray) {
    // Unpadded rows allow one bulk copy.
    if (stride == rowBytes) {
        buffer.get(target, 0, rowBytes * height)
        return
    }
    // Rows are read relative to the starting position; width 1080 gives rowBytes 4320, so with
    // stride 4352 each row skips 32 padding bytes.
    val start = buffer.position()
    for (row in 0 until height) {
        buffer.position(row * stride + start)
        buffer.get(target, row * rowBytes, rowBytes)
    }
}
