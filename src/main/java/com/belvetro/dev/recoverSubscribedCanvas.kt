/*
 * Two seconds after a subscription acknowledgement, rebinds the screen canvas if the same receiver
 * still needs it on a shown, available TextureView.
 */
package com.belvetro.dev

import android.view.TextureView
import android.view.View
import kotlinx.coroutines.delay

private suspend fun ArtcMeeting.recoverSubscribedCanvas(
    receiver: ScreenReceiver<View>,
    id: String,
    acknowledged: Long,
) {
    delay(2_000)
    val view = receiver.view as? TextureView ?: return
    // Every condition is checked after the delay, because state may have changed while waiting.
    if (
        closed ||
        publications.isMissing(id) ||
        receivers[id] !== receiver ||
        !view.isAvailable ||
        !view.isShown ||
        !receiver.stillNeedsCanvasAfterSubscribe(acknowledged)
    ) return
    bindScreenCanvas(id, view)
    diagnostics.record("screen_view_rebind", "reason" to "subscription_restored")
}
