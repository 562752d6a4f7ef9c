/*
 * Suspends until the first-picture acknowledgement completes, and rethrows if it failed.
 */
package com.belvetro.dev

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitFirstPicture(ack: CompletableDeferred<Unit>) {
    ack.await()
}
