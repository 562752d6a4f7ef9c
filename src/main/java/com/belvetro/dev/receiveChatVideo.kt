package com.belvetro.dev

import io.livekit.android.room.datastream.incoming.TextStreamReceiver
import kotlinx.coroutines.flow.update

/**
 * Receives one incoming video chat message: streams in the small metadata, appends the message
 * without a poster, then fetches the poster and attaches it.
 */
suspend fun CallSession.receiveChatVideo(receiver: TextStreamReceiver, generation: Int, sender: String) {
    val metadata = try {
        val text = StringBuilder()
        receiver.flow.collect { chunk ->
            check(text.length + chunk.length <= 2048)
            text.append(chunk)
        }
        VideoMessagePayload.parse(text.toString())
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        return            // Malformed or oversized metadata: drop this one message only.
    }
    try {
        if (metadata == null) return
        if (generation != chatGeneration || state.value.connection == "disconnected") return

        // Add the message from the received metadata first, without a poster.
        val message = ChatMessage(sender = sender, mine = false, text = "", video = ChatVideo(media = metadata))
        mutableState.update { it.copy(
            messages = it.messages + message,
            unread = if (it.chatExpanded) 0 else it.unread + 1,
        ) }

        // Then fetch the poster and attach it; without media credentials or a poster key there is nothing to fetch.
        val credentials = mediaCredentials ?: return
        val posterKey = metadata.posterKey ?: return
        val url = service.playUrl(credentials.baseUrl, credentials.token, posterKey)
        val poster = service.fetchPoster(url)
        updateChatMessage(message.id) { it.copy(video = it.video?.copy(poster = poster)) }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
    }
}
