/*
 * Prepares a picked image on the IO dispatcher, then appends it as an outgoing chat message and
 * transmits it. A toast is shown when the image is too large or cannot be read.
 */
package com.belvetro.dev

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal class CallSessionSendImage(
  private val generation: Int,
  private val session: CallSession,
  private val uri: Uri,
) {
  suspend operator fun invoke() {
    try {
        val image = withContext(Dispatchers.IO) { session.prepareImage(uri) }
        // The image is dropped if the chat generation changed or the call stopped being connected
        // while it was being prepared.
        if (generation != session.chatGeneration || session.state.value.connection != "connected") return
        val message = ChatMessage(
          sender = session.localName(),
          mine = true,
          text = "",
          image = image,
          sending = true,
        )
        session.mutableState.update { it.copy(messages = it.messages + message) }
        session.transmit(message)
      } catch (e: CancellationException) {
        throw e
      } catch (_: CallSession.ImageTooLarge) {
        session.showToast("图片过大，请选择更小的图片")
      } catch (_: Exception) {
        session.showToast("无法读取图片，请重试")
      }
}
}
