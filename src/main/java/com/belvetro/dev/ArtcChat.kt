/*
 * Keeps one WebSocket to the relay's /rtc/chat path, sends an auth frame when it opens, and treats
 * the link as usable only after a ready frame arrives. Incoming frames are parsed on the given
 * scope and routed to the status, roster, downgrade and message callbacks, while ack and error
 * frames settle the receipts that send waits on. A close or failure fails every pending send and
 * schedules a reopen with growing delay. Handlers share socket, ready and pending, and each first
 * checks that its socket is still the current one.
 */
package com.belvetro.dev

import java.io.Closeable
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// WebSocket chat relay: authenticates with a token, then sends messages that
// the server acknowledges by id.
class ArtcChat(
    baseUrl: String,
    @Volatile private var token: String,
    private val scope: CoroutineScope,
    private val status: (Boolean) -> Unit,
    private val roster: (Map<String, String>) -> Unit,
    private val onDowngrade: () -> Unit, // server switched the provider to LiveKit
    private val message: (topic: String, payload: String, name: String) -> Unit,
) : Closeable {
    private val request: Request = Request.Builder()
        .url(baseUrl.trim().toHttpUrl().resolve("/rtc/chat")!!).build()
    private var socket: WebSocket? = null
    private var reconnect: Job? = null
    // Receipts keyed by message id, completed by the relay's ack or error frames.
    private val pending = mutableMapOf<String, CompletableDeferred<Unit>>()
    private val firstReady = CompletableDeferred<Unit>() // completed on the first ready frame
    private var ready = false // set once the relay reports ready
    private var handshake: Job? = null
    /**
     * Reconnect delays run 500, 1000, 2000, 4000, then 5000 ms, and a ready frame resets it to
     * 500.
     */
    private var retryDelay = 500L
    private var closed = false

    /**
     * The new token is only used by auth frames sent on later opens.
     */
    fun updateToken(value: String) {
        token = value
    }

    /** Opens the relay and waits up to 12 s for it to become ready. */
    suspend fun connect() {
        open()
        // A timeout gives null, which check turns into IllegalStateException; if close cancels
        // firstReady first, await throws instead.
        val ok = withTimeoutOrNull(12_000) { firstReady.await() }
        check(ok != null) { "chat relay not ready within 12 s" }
    }

    private fun open() {
        if (closed) return
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "auth").put("token", token).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                scope.launch {
                    // Frames from a replaced socket are ignored, so a stale connection cannot flip
                    // ready or settle receipts.
                    if (socket !== webSocket || closed) return@launch
                    val frame = runCatching { JSONObject(text) }.getOrNull() ?: return@launch
                    when (frame.optString("type")) {
                        "provider" -> if (frame.optString("provider") == "livekit") onDowngrade()
                        "roster" -> {
                            val participants = frame.getJSONArray("participants")
                            roster(
                                (0 until participants.length()).associate {
                                    val member = participants.getJSONObject(it)
                                    member.getString("userId") to member.getString("name")
                                },
                            )
                        }
                        "ack" -> pending.remove(frame.optString("id"))?.complete(Unit)
                        "error" -> pending.remove(frame.optString("id"))
                            ?.completeExceptionally(IOException("发送失败"))
                        "ready" -> {
                            ready = true
                            // Stops the 5 s watchdog for this socket.
                            handshake?.cancel()
                            retryDelay = 500
                            firstReady.complete(Unit)
                            status(true)
                        }
                        "message" -> message(
                            frame.getString("topic"),
                            frame.getString("payload"),
                            frame.getString("name"),
                        )
                    }
                }
            }

            // Answer the server's close right away.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the code completes the close, after which onClosed calls lost.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                lost(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lost(webSocket)
            }
        })
        socket = ws
        // No ready frame within 5 s: drop the socket.
        handshake = scope.launch {
            delay(5_000)
            // Cancelling triggers onFailure, which goes through lost and reconnects.
            if (socket === ws && !ready) ws.cancel()
        }
    }

    private fun lost(webSocket: WebSocket) {
        scope.launch {
            // Only the first of onClosed and onFailure for the current socket acts, and nothing
            // acts after close.
            if (socket !== webSocket || closed) return@launch
            socket = null
            ready = false
            handshake?.cancel()
            failPending()
            status(false)
            reconnect = scope.launch {
                delay(retryDelay)
                // The delay just waited uses the old value; the doubled one applies to the next
                // loss.
                retryDelay = min(retryDelay * 2, 5_000L)
                open()
            }
        }
    }

    /** Throws if the chat isn't ready or the message isn't acknowledged within 60 s. */
    suspend fun send(id: String, topic: String, payload: String) {
        val ws = socket ?: throw IOException("聊天已断开")
        // Sending is refused when not ready or when more than 4 MiB is already queued on the
        // socket.
        check(ready && ws.queueSize() <= 4 * 1024 * 1024)
        val ack = CompletableDeferred<Unit>()
        // Registered before sending so an early ack finds it; a reused id replaces the earlier
        // receipt.
        pending[id] = ack
        try {
            check(ws.send(
                JSONObject().put("type", "message").put("id", id).put("topic", topic).put("payload", payload).toString(),
            ))
            // An error frame or failPending makes await rethrow their IOException.
            check(withTimeoutOrNull(60_000) { ack.await() } != null)
        } finally {
            // Removing in finally keeps timed-out or failed ids from lingering in pending.
            pending.remove(id)
        }
    }

    private fun failPending() {
        pending.values.forEach { it.completeExceptionally(IOException("聊天已断开")) }
        pending.clear()
    }

    override fun close() {
        // Set first so that lost, open and message handlers that run later return early.
        closed = true
        ready = false
        firstReady.cancel()
        reconnect?.cancel()
        handshake?.cancel()
        failPending()
        socket?.close(1000, null)
        socket = null
    }

    companion object {
        /**
         * One client is shared by every instance.
         */
        private val client = OkHttpClient()
    }
}
