/*
 * Suspends until the microphone publication deferred completes, and rethrows if it failed.
 */
package com.belvetro.dev

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitMicrophonePublished(published: CompletableDeferred<Unit>) {
    published.await()
}
