/*
 * Remembers which network last timed out on signaling, and when, so a later transport choice on
 * that network can prefer WebSocket.
 */
package com.belvetro.dev

class ArtcTransportHistory {
  private var stalledNetwork: Long? = null
  private var stalledAt = 0L

  fun signalingTimedOut(network: Long?, now: Long) {
    stalledNetwork = network
    stalledAt = now
  }

  // Prefer WebSocket for ten minutes after signaling stalled on the same network.
  fun preferWebSocket(network: Long?, now: Long): Boolean =
    network != null && network == stalledNetwork && now - stalledAt in 0L until 600_000L
}
