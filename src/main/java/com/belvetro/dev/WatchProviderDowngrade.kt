/*
 * Suspends until the meeting's downgrade result is ready, then returns it.
 */
package com.belvetro.dev

internal suspend fun watchProviderDowngrade(active: ArtcMeeting) = active.downgrade.await()
