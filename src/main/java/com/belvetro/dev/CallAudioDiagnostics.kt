/*
 * Turns call audio data from ARTC callbacks and LiveKit WebRTC stats reports into events in a
 * DiagnosticLog. Level callbacks keep running peaks, which levels reports and then clears. ARTC
 * stats are throttled to one event per direction every 15 seconds. WebRTC reports are reduced to
 * bitrate, level, packet, loss and jitter figures, with bitrate worked out from byte totals
 * remembered between calls. Methods that touch this shared state are synchronized on the instance.
 */
package com.belvetro.dev

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import com.alivc.rtc.AliRtcEngine
import kotlin.math.roundToInt
import livekit.org.webrtc.RTCStatsReport

class CallAudioDiagnostics(context: Context, private val log: DiagnosticLog) {
  private val manager = context.getSystemService(AudioManager::class.java)
  private var inputPeak: Int? = null
  private var receivedPeak: Int? = null
  /**
   * Starting at -15000 lets the first stats event pass the throttle, because elapsedRealtime is
   * never negative.
   */
  private var lastSent = -15_000L
  private var lastReceived = -15_000L
  /**
   * Keyed by "outbound-rtp" or "inbound-rtp", holding the time in ms and the byte total from the
   * last report.
   */
  private val byteSamples = mutableMapOf<String, Pair<Long, Long>>()

  @Synchronized
  fun level(local: Boolean, value: Int) {
    // Peaks stay null until a level arrives, so levels logs null when nothing was heard since the
    // last flush.
    if (local) inputPeak = maxOf(inputPeak ?: 0, value)
    else receivedPeak = maxOf(receivedPeak ?: 0, value)
  }

  @Synchronized
  fun localStats(s: AliRtcEngine.AliRtcLocalAudioStats) {
    val now = SystemClock.elapsedRealtime()
    // For example, a last send at 10000 and now 20000 gives a gap of 10000, so the call is
    // skipped.
    if (now - lastSent < 15_000) return
    lastSent = now
    log.record("audio_send",
      "provider" to "artc", "sent_bitrate" to s.sentBitrate, "packets" to s.sentCount,
      "loss" to s.sentLoss, "sample_rate" to s.sentSamplerate, "rtt" to s.rtt)
  }

  @Synchronized
  fun remoteStats(s: AliRtcEngine.AliRtcRemoteAudioStats) {
    val now = SystemClock.elapsedRealtime()
    if (now - lastReceived < 15_000) return
    lastReceived = now
    // A non-positive transport delay is treated as unavailable.
    val transportRtt = s.network_transport_delay.takeIf { it > 0 }
    log.record("audio_receive",
      "provider" to "artc", "recv_bitrate" to s.rcvdBitrate, "network_transport_ms" to transportRtt,
      "network_transport_available" to (transportRtt != null), "loss" to s.audioLossRate, "jitter_buffer_ms" to s.jitter_buffer_delay,
      "delay_ms" to s.e2eDelay, "frozen_ms" to s.audioTotalFrozenTime, "rtt" to s.rtt)
  }

  @Synchronized
  fun levels() {
    log.record("audio_levels", "provider" to "artc", "input_peak" to inputPeak, "remote_peak" to receivedPeak)
    inputPeak = null
    receivedPeak = null
  }

  /**
   * Not synchronized; it reads the AudioManager's current state each time, and the communication
   * device only on API 31 and up.
   */
  fun output(provider: String, route: String?) = log.record("audio_output",
    "provider" to provider, "type" to route,
    "device_type" to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.communicationDevice?.type else null),
    "mode" to manager.mode,
    "system_mic_muted" to manager.isMicrophoneMute,
    "voice_volume" to manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
    "voice_max" to manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
    "media_volume" to manager.getStreamVolume(AudioManager.STREAM_MUSIC),
    "media_max" to manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))

  @Synchronized
  fun webRtcStats(report: RTCStatsReport, sending: Boolean) {
    val type = if (sending) "outbound-rtp" else "inbound-rtp"
    fun Map<String, Any>.audio() = this["kind"] == "audio" || this["mediaType"] == "audio"
    val audioStats = report.statsMap.values.filter { it.members.audio() }
    val rows = audioStats.filter { it.type == type }
    if (rows.isEmpty()) return
    val now = SystemClock.elapsedRealtime()
    // Sums the cumulative byte counters of all matching rows, counting a missing value as zero.
    val bytes = rows.sumOf { ((it.members[if (sending) "bytesSent" else "bytesReceived"] as? Number)?.toLong() ?: 0L) }
    val previous = byteSamples.put(type, now to bytes)
    // Bits per millisecond equal kbit/s: 40000 more bytes over 2000 ms gives 40000*8/2000 = 160.
    // The result is null on the first sample, when no time has passed, or when the total went
    // down.
    val bitrate = previous?.takeIf { now > it.first && bytes >= it.second }
      ?.let { (bytes - it.second) * 8 / (now - it.first) }
    // The sending level comes from media-source rows and the receiving level from the inbound
    // rows. It is then scaled by 100.
    val levels = (if (sending) audioStats.filter { it.type == "media-source" } else rows)
      .mapNotNull { (it.members["audioLevel"] as? Number)?.toDouble() }
    // For sending, loss and jitter come from remote-inbound-rtp rows, which describe how the far
    // end received this stream.
    val loss = (if (sending) audioStats.filter { it.type == "remote-inbound-rtp" } else rows)
      .mapNotNull { (it.members["packetsLost"] as? Number)?.toLong() }
    val jitter = (if (sending) audioStats.filter { it.type == "remote-inbound-rtp" } else rows)
      .mapNotNull { (it.members["jitter"] as? Number)?.toDouble() }.maxOrNull()
    log.record(if (sending) "audio_send" else "audio_receive",
      "provider" to "livekit",
      if (sending) "sent_bitrate" to bitrate else "recv_bitrate" to bitrate,
      "level_pct" to levels.maxOrNull()?.times(100)?.roundToInt(),
      "packets" to rows.sumOf { (it.members[if (sending) "packetsSent" else "packetsReceived"] as? Number)?.toLong() ?: 0L },
      "lost_packets" to loss.takeIf(List<Long>::isNotEmpty)?.sum(),
      "jitter_ms" to jitter?.times(1000)?.roundToInt())
  }

  /**
   * With no previous sample, the next webRtcStats call logs a null bitrate and starts a new
   * baseline.
   */
  @Synchronized fun reset() { byteSamples.clear() }
}
