/*
 * Suspends until the share publication deferred completes, and rethrows if it failed.
 */
package com.belvetro.dev

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitSharePublished(published: CompletableDeferred<Unit>) {
    published.await()
}
