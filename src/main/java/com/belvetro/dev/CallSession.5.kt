/*
 * Handles the chat side of a call: text, image and video messages are kept in one RoomUiState flow
 * that the UI observes, and outgoing items go through transmit or transmitVideo. Images are
 * decoded from a content Uri, shrunk to at most 1600 px on the long edge and JPEG-encoded under
 * MAX_IMAGE_BYTES before sending. Video playback and saving need mediaCredentials to be set first.
 * Sends and retries are ignored unless the connection state reads "connected".
 */
package com.belvetro.dev

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// This file is an excerpt of the CallSession class: it holds the chat, image and video
// handling members. The members below belong to other parts of the class and are used here:
//   private fun transmitVideo(id: String)
//   internal fun transmit(message: ChatMessage)
//   internal fun localName(): String
//   class MediaCredentials
class CallSession(
    internal val application: Application,
    internal val scope: CoroutineScope,
    internal val service: TokenService,
) {
    /**
     * Every change goes through update, which applies the copy atomically, so concurrent edits to
     * the message list are not lost.
     */
    internal val mutableState = MutableStateFlow(RoomUiState())

    val state: StateFlow<RoomUiState> = mutableState.asStateFlow()

    /**
     * Compared with the generation passed to sendImage; a mismatch drops the request.
     */
    internal var chatGeneration = 0

    /**
     * Null means no media access: saveVideo then shows a toast and videoPlayUrl throws
     * IllegalStateException.
     */
    internal var mediaCredentials: MediaCredentials? = null

    private var videoJob: CompletableJob = Job()

    private class ImageTooLarge : Exception()

    /**
     * Throws IllegalStateException if credentials are missing or no message with this id carries
     * video media.
     */
    suspend fun videoPlayUrl(id: String): String {
        val credentials = checkNotNull(mediaCredentials)
        val media = checkNotNull(state.value.messages.firstOrNull { it.id == id }?.video?.media)
        return service.playUrl(credentials.baseUrl, credentials.token, media.key).toString()
    }

    fun saveVideo(id: String) {
        val media = state.value.messages.firstOrNull { it.id == id }?.video?.media ?: return
        val credentials = mediaCredentials
        if (credentials == null) {
            showVideoToast("当前会议不支持保存视频")
            return
        }
        // Launched under videoJob so all video downloads share one parent job; media.size is
        // passed to the download.
        scope.launch(videoJob) {
            try {
                val url = service.playUrl(credentials.baseUrl, credentials.token, media.key)
                service.downloadVideo(url, application, media.size)
                showVideoToast("已保存到相册")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showVideoToast("保存失败")
            }
        }
    }

    private fun showVideoToast(message: String) {
        Toast.makeText(application, message, Toast.LENGTH_LONG).show()
    }

    fun sendChat(text: String) {
        if (text.isBlank() || state.value.connection != "connected") return
        val message = ChatMessage(
            from = localName(),
            mine = true,
            text = text,
            sending = true,
        )
        // Added before transmitting so the message appears at once in its sending state.
        mutableState.update { it.copy(messages = it.messages + message) }
        transmit(message)
    }

    fun sendImage(uri: Uri, generation: Int) {
        // A stale request, such as a picker result arriving after chatGeneration changed, is
        // discarded.
        if (generation != chatGeneration) return
        if (state.value.connection != "connected") return
        scope.launch { sendImageBody(generation, this@CallSession, uri) }
    }

    internal fun prepareImage(uri: Uri): ChatImage {
        val resolver = application.contentResolver
        // On API 28 and later the decoder targets at most 1600 px on the long edge, so 4000x3000
        // becomes 1600x1200, using a software allocator.
        val decoded = if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                val scale = minOf(1.0, 1600.0 / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    max(1, (info.size.width * scale).toInt()),
                    max(1, (info.size.height * scale).toInt()),
                )
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Older devices read only the bounds first, then pick a power-of-two sample that
            // brings the long edge to 3200 px or less: 7000 px gives sample 4, which yields 1750.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // Throws IllegalStateException if the stream could not be read as an image.
            check(bounds.outWidth > 0 && bounds.outHeight > 0)
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / sample > 3200) {
                sample *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            checkNotNull(resolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it, null, options)
            })
        }
        // Enforces the 1600 px bound for both decode paths. createScaledBitmap may return the same
        // bitmap when no scaling is needed, so the decoded bitmap is recycled only if they differ.
        val scale = minOf(1.0, 1600.0 / max(decoded.width, decoded.height))
        val bitmap = Bitmap.createScaledBitmap(
            decoded,
            max(1, (decoded.width * scale).toInt()),
            max(1, (decoded.height * scale).toInt()),
            true,
        )
        if (bitmap != decoded) decoded.recycle()
        return try {
            // Tries quality 72, then 50. If both encodings exceed the limit, ImageTooLarge is
            // thrown and the bitmap is recycled.
            var data = bitmap.toJpeg(72)
            if (data.size > MAX_IMAGE_BYTES) data = bitmap.toJpeg(50)
            if (data.size > MAX_IMAGE_BYTES) throw ImageTooLarge()
            ChatImage(data, bitmap.width, bitmap.height, bitmap)
        } catch (error: Exception) {
            bitmap.recycle()
            throw error
        }
    }

    /**
     * A false return from compress becomes IllegalStateException.
     */
    private fun Bitmap.toJpeg(quality: Int): ByteArray {
        return java.io.ByteArrayOutputStream().use { output ->
            check(compress(Bitmap.CompressFormat.JPEG, quality, output))
            output.toByteArray()
        }
    }

    /**
     * Sets toast text in state for the UI to show, unlike showVideoToast, which calls Toast
     * directly.
     */
    fun showToast(text: String) = mutableState.update { it.copy(toast = text) }

    fun saveImage(bitmap: Bitmap) {
        scope.launch {
            // The gallery write runs on the IO dispatcher, and the result is reported back on the
            // scope's context.
            val ok = withContext(Dispatchers.IO) {
                writeImageToGallery(application, bitmap)
            }
            showToast(if (ok) "已保存到相册" else "保存失败")
        }
    }

    /**
     * Only the user's own failed messages can be retried, and only while connected. The message is
     * set back to sending, then videos go through transmitVideo and other messages through
     * transmit.
     */
    fun retryChat(id: String) {
        if (state.value.connection != "connected") return
        val message = state.value.messages.firstOrNull {
            it.id == id && it.mine && it.failed
        } ?: return
        mutableState.update { current ->
            current.copy(messages = current.messages.map {
                if (it.id == id) it.copy(failed = false, sending = true) else it
            })
        }
        if (message.video != null) transmitVideo(id) else transmit(message)
    }

    private companion object {
        /**
         * Limit on encoded JPEG size: 3,145,728 bytes.
         */
        const val MAX_IMAGE_BYTES = 3 * 1024 * 1024
    }
}
