/*
 * Cancels and awaits the opening job, then mutes only if the epoch and meeting are unchanged.
 */
package com.belvetro.dev

import kotlinx.coroutines.Job

internal suspend fun CallSession.muteAfterMicrophoneFailure(opening: Job?, epoch: Int) {
    opening?.cancel()
    opening?.join()
    if (epoch == chatEpoch && state.value.inMeeting) changeMicrophone(false)
}
