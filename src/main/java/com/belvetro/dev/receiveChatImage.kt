/*
 * Buffers one incoming image stream on the IO dispatcher, reads its header dimensions, decodes the
 * bitmap and appends it as a received message. Any failure other than cancellation drops only that
 * message.
 */
package com.belvetro.dev

import android.graphics.BitmapFactory
import io.livekit.android.room.datastream.incoming.ByteStreamReceiver
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Receives one incoming image chat message and appends it. The bytes are bounded both while streaming and
 * by pixel dimensions afterwards, because a tiny compressed image can expand into a large bitmap.
 */
suspend fun CallSession.receiveChatImage(receiver: ByteStreamReceiver, generation: Int, sender: String) {
    try {
        val image = withContext(Dispatchers.IO) {
            val bytes = ByteArrayOutputStream()
            // The size check runs before each write, so the buffer never passes MAX_IMAGE_BYTES;
            // an oversized chunk throws and the catch below drops the message.
            receiver.flow.collect { chunk ->
                check(bytes.size() + chunk.size <= CallSession.MAX_IMAGE_BYTES)
                bytes.write(chunk)
            }
            val encoded = bytes.toByteArray()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds this call returns no bitmap and only fills outWidth and
            // outHeight, which are -1 when the header cannot be read.
            BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
            // Each side must be 1 to 1600 pixels: 1600x900 passes, while 1601x10 or an unreadable
            // header (-1) throws.
            check(bounds.outWidth in 1..1600 && bounds.outHeight in 1..1600)
            val bitmap = checkNotNull(BitmapFactory.decodeByteArray(encoded, 0, encoded.size))
            ChatImage(encoded, bitmap.width, bitmap.height, bitmap)
        }
        // The result is discarded if the chat generation changed or the call disconnected while
        // decoding ran.
        if (generation != chatGeneration || state.value.connection == "disconnected") return
        mutableState.update { it.copy(
            messages = it.messages + ChatMessage(sender = sender, mine = false, text = "", image = image),
            unread = if (it.chatExpanded) 0 else it.unread + 1,
        ) }
    } catch (error: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; other errors fall through and are
        // ignored.
        throw error
    } catch (_: Exception) {
    }
}
