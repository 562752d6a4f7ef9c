/*
 * Turns one incoming data message into a chat entry: the topic selects image, video or text
 * handling, and any other topic is ignored. The entry is appended only if the session still holds
 * the same meeting. A video entry then has its poster fetched and patched in. Errors other than
 * cancellation are swallowed.
 */
package com.belvetro.dev

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal class CallSessionReceiveArtc(
  private val topic: String,
  private val sender: String,
  private val payload: String,
  private val session: CallSession,
  private val active: ArtcMeeting,
) {
  suspend operator fun invoke() {
    try {
        val message = when (topic) {
          "lk.chat.image" -> ChatMessage(
            sender = sender,
            mine = false,
            text = "",
            image = withContext(Dispatchers.IO) { decodeChatImage(payload) },
          )

          "lk.chat.video" -> {
            // A video payload that fails to parse drops the message without touching state.
            val video = VideoMessagePayload.parse(payload) ?: return
            ChatMessage(
              sender = sender,
              mine = false,
              text = "",
              video = ChatVideo(media = video),
            )
          }

          "lk.chat" -> ChatMessage(sender = sender, mine = false, text = payload)

          else -> return
        }
        // The meeting may have been replaced while the image was being decoded.
        if (session.artc !== active) return
        // Unread stays 0 while the chat is expanded; otherwise it grows by one, for example from 3
        // to 4.
        session.mutableState.update {
          it.copy(
            messages = it.messages + message,
            unread = if (it.chatExpanded) 0 else it.unread + 1,
          )
        }
        val posterKey = message.video?.media?.posterKey ?: return
        val credentials = session.mediaCredentials ?: return
        val posterUrl = session.service.playUrl(credentials.baseUrl, credentials.token, posterKey)
        val poster = session.service.fetchPoster(posterUrl)
        // The message is found again by id because the state may have changed while the poster was
        // being fetched.
        session.updateChatMessage(message.id) { item ->
          item.copy(video = item.video?.copy(poster = poster))
        }
      } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the catch below.
        throw e
      } catch (_: Exception) {
      }
}
}
