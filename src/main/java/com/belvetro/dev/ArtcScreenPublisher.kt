/*
 * Switches the screen track to an external video source, starts native screen capture on the
 * engine's handle, and pushes frames onto that track, reverting the source on stop or failed
 * start.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineImpl

/**
 * Pushes external frames on the screen track through the engine's native screen-capture entry
 * points, reached via the engine's private native handle.
 */
internal class ArtcScreenPublisher(engine: AliRtcEngine) {
    private val sdk = engine as AliRtcEngineImpl
    private val handle: Long
    private val track = ArtcMeeting.screenTrack
    private val mode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto

    init {
        // The handle is read from a private field by reflection, and a zero handle throws, so
        // construction fails before any track change.
        val field = AliRtcEngineImpl::class.java.getDeclaredField("mRtcEngineHandler").apply {
            isAccessible = true
        }
        handle = field.getLong(sdk)
        check(handle != 0L) { "屏幕推流引擎未就绪" }
    }

    fun start() {
        sdk.setExternalVideoSource(true, false, track, mode)
        // If native capture throws or returns nonzero, the external source is switched back off
        // before rethrowing.
        try {
            val code = sdk.nativeStartScreenCapture(handle)
            check(code == 0) { "启动屏幕推流失败（$code）" }
        } catch (e: Exception) {
            sdk.setExternalVideoSource(false, false, track, mode)
            throw e
        }
    }

    fun send(frame: AliRtcEngine.AliRtcRawDataFrame): Int =
        sdk.pushExternalVideoFrame(frame, track)

    fun stop() {
        // The finally block switches the external source off even when the native stop throws.
        try {
            sdk.nativeStopScreenCapture(handle)
        } finally {
            sdk.setExternalVideoSource(false, false, track, mode)
        }
    }
}
