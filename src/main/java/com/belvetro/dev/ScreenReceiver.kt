/*
 * Follows one receiver surface through binding, decoding, drawing and subscription loss, and
 * decides when its view must be rebuilt. Callers report events and poll the check methods. A
 * picture counts only if video was decoded while a view was bound. Losing the subscription clears
 * that progress. Rebuilds are signalled by incrementing version, and repairs are rate-limited by
 * the last repair time.
 */
package com.belvetro.dev

/**
 * Receiver lifecycle for one screen surface.
 *
 * Tracks which view is bound, whether decoded video has actually been drawn,
 * and when the view should be replaced. [replaceView] increments [version] so
 * the owner can construct a new view.
 */
class ScreenReceiver<V : Any> {
    var view: V? = null
        private set
    /**
     * Becomes true when a picture is drawn after video was decoded while a view
     * is bound.
     */
    var receivedPicture = false
        private set
    /**
     * Set once while waiting for the first picture; cleared when a picture is drawn.
     */
    var waitingForPicture = false
        private set
    /** True once video has been decoded for the current binding or subscription. */
    private var decodedVideo = false
    /**
     * Set by the first restore after a loss and kept through later restores. Only subscriptionLost
     * clears it.
     */
    private var subscribedAt: Long? = null
    private var lastRepair: Long? = null
    /** Whether the view must be rebuilt once the subscription comes back. */
    private var needsSurfaceReplacement = false
    private var presentedFrame = false
    private var presentationMisses = 0
    var version = 0
        private set

    fun bind(value: V) {
        view = value
        receivedPicture = false
        decodedVideo = false
        presentedFrame = false
        presentationMisses = 0
    }

    /**
     * Compares by identity. Releasing a view that is no longer bound returns false and changes
     * nothing.
     */
    fun release(value: V): Boolean {
        if (view !== value) return false
        view = null
        return true
    }

    fun owns(value: V, active: ScreenReceiver<V>?): Boolean =
        active === this && view === value

    fun videoDecoded() {
        decodedVideo = true
    }

    /** Records a drawn picture; returns true for the first one since binding. */
    fun pictureDrawn(): Boolean {
        if (!decodedVideo || view == null) return false
        val first = !receivedPicture
        receivedPicture = true
        waitingForPicture = false
        presentedFrame = true
        presentationMisses = 0
        return first
    }

    /**
     * Returns true only on the first call before any picture arrives. bind does not clear
     * waitingForPicture; only a drawn picture does.
     */
    fun markWaiting(): Boolean {
        if (receivedPicture || waitingForPicture) return false
        waitingForPicture = true
        return true
    }

    /**
     * Resets picture state; if a view is bound, it is marked for rebuilding once
     * the subscription is restored.
     */
    fun subscriptionLost() {
        needsSurfaceReplacement = view != null
        subscribedAt = null
        receivedPicture = false
        decodedVideo = false
        presentedFrame = false
        presentationMisses = 0
    }

    /**
     * Returns true at most once per loss, and only if a view was bound at the loss and is still
     * bound now.
     */
    fun subscriptionRestored(now: Long): Boolean {
        if (subscribedAt == null) subscribedAt = now
        return (needsSurfaceReplacement && view != null).also {
            needsSurfaceReplacement = false
        }
    }

    /**
     * True when the acknowledged subscription is the current one and video was
     * decoded but no picture has been drawn on the bound view.
     */
    fun stillNeedsCanvasAfterSubscribe(acknowledged: Long): Boolean =
        subscribedAt == acknowledged && decodedVideo && !receivedPicture && view != null

    fun canRestartWithoutPicture(
        now: Long,
        started: Long,
        subscriptionInProgress: Boolean,
    ): Boolean {
        if (receivedPicture || subscriptionInProgress) return false
        val restartedAt = subscribedAt
        // After a restore, a restart is allowed 10 s later; otherwise 30 s after started. For
        // example, restored at 5_000, now 14_999 gives false and 15_000 gives true.
        return if (restartedAt != null) now - restartedAt >= 10_000L
        else now - started >= 30_000L
    }

    /** Returns true after the second consecutive check that decoded frames but presented none. */
    fun decodedWithoutPresentation(decoded: Int): Boolean {
        // A check counts as a miss when a view is bound, frames were decoded and nothing was drawn
        // since the previous check. Misses cap at 2, and any other check resets them to 0.
        presentationMisses = if (
            view != null && decoded > 0 && !presentedFrame
        ) {
            (presentationMisses + 1).coerceAtMost(2)
        } else {
            0
        }
        // Clearing the flag here makes each check see only the pictures drawn since the last
        // check.
        presentedFrame = false
        return presentationMisses == 2
    }

    fun canRepair(now: Long): Boolean =
        // Repairs are limited to one per 15 seconds.
        (lastRepair == null || now - lastRepair!! >= 15_000L)

    fun resumePresentationChecks() {
        presentedFrame = false
        presentationMisses = 0
    }

    /**
     * After a failed bind, repair is needed until any picture is drawn. Otherwise it is needed
     * only after two consecutive misses.
     */
    fun needsCanvasRepair(bindFailed: Boolean): Boolean =
        if (bindFailed) !receivedPicture else presentationMisses >= 2

    fun replaceView() {
        // Zeroing the misses stops needsCanvasRepair from firing again for the replaced view.
        presentationMisses = 0
        version++
    }

    fun repair(now: Long) {
        // Recording the time makes canRepair refuse further repairs for 15 s.
        lastRepair = now
        replaceView()
    }
}
