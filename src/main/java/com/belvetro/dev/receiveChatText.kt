/*
 * Reads a whole text stream, joins its chunks into one string and appends it as a received
 * message. The unread count grows only while the chat is collapsed.
 */
package com.belvetro.dev

import io.livekit.android.room.datastream.incoming.TextStreamReceiver
import kotlinx.coroutines.flow.update

/** Receives one incoming text chat message and appends it to the conversation. */
suspend fun CallSession.receiveChatText(receiver: TextStreamReceiver, generation: Int, sender: String) {
    // A failed read drops just this message, and cancellation is still propagated.
    val full = try { receiver.readAll() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { return }
    try {
        val text = full.joinToString(separator = "")
        // Skips stale messages from an older chat generation or a disconnected call.
        if (generation != chatGeneration || state.value.connection == "disconnected") return
        mutableState.update { it.copy(
            messages = it.messages + ChatMessage(sender = sender, mine = false, text = text),
            unread = if (it.chatExpanded) 0 else it.unread + 1,
        ) }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
    }
}
