/*
 * Shuts the microphone down after a local device failure, failing any pending publish.
 */
package com.belvetro.dev

private fun ArtcMeeting.onLocalDeviceFailure() {
    // Skipped when the mic is idle.
    if (closed || !micEnabled && micPublished == null) return

    micPublished?.completeExceptionally(IllegalStateException("microphone unavailable"))
    micEnabled = false
    engine.publishLocalAudioStream(false)
    engine.stopAudioCapture()
    onMicrophoneFailed()
}
