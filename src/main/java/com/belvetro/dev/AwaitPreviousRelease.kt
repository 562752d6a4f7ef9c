package com.belvetro.dev

/** Waits for the previous meeting's release to finish. */
private suspend fun awaitPreviousRelease(): Boolean = ArtcMeeting.previousRelease.await()
