/*
 * Records a release-done diagnostic, then completes the given deferred with true.
 */
package com.belvetro.dev

import kotlinx.coroutines.CompletableDeferred

private fun ArtcMeeting.completeReleased(released: CompletableDeferred<Boolean>) {
    diagnostics.record("artc_release_done")
    released.complete(true)
}
