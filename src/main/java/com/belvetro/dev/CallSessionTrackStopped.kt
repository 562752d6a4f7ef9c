/*
 * Handles a stopped track by cancelling the share job and then releasing the screen share; stale
 * tracks are ignored.
 */
package com.belvetro.dev

import io.livekit.android.room.track.Track

internal class CallSessionTrackStopped(private val session: CallSession, private val stoppedTrack: Track) {
  suspend operator fun invoke() {
    // Only tear down if the stopped track is still the current screen track.
    if (session.screenTrack === stoppedTrack) {
      session.shareJob?.cancel()
      session.releaseScreenShare()
    }
  }
}
