/*
 * Writes upload progress into a chat message's video. Stale generations and messages that are no
 * longer sending are left unchanged.
 */
package com.belvetro.dev

internal suspend fun CallSession.transmitVideoProgress(generation: Int, id: String, progress: Int) {
    if (generation == chatGeneration) {
        updateChatMessage(id) { message ->
            if (message.sending) message.copy(video = message.video?.copy(uploadProgress = progress)) else message
        }
    }
}
