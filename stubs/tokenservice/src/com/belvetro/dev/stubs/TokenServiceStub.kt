/*
 * Stand-in for the app's token service: the HTTPS JSON API and the /rtc/chat WebSocket that
 * TokenService and ArtcChat call, served on localhost by MockWebServer. All state is in memory.
 * The licence check always refuses; admin sign-in accepts the key given at start.
 */
package com.belvetro.dev.stubs

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * [rooms] maps each existing room code to its provider ("livekit" or "artc"); [adminKey] is the
 * only key `/admin/login` accepts. Call [start] before use; [baseUrl] is the service address.
 */
class TokenServiceStub(rooms: Map<String, String>, private val adminKey: String) : Closeable {
    class DiagnosticUpload(val id: String, val room: String, val body: String)
    class StoredMedia(val bytes: ByteArray, val mime: String)

    private class Member(val room: String, val userId: String, val name: String)
    private class License(val id: String, val label: String, var status: String, val expiresAt: String?)
    private class Ticket(val kind: Kind, val size: Long)

    private enum class Kind(val wire: String, val mime: String, val maxBytes: Long, val ext: String) {
        VIDEO("video", "video/mp4", 200L * 1_048_576, "mp4"),
        POSTER("poster", "image/jpeg", 512L * 1024, "jpg"),
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val rooms = rooms.toMutableMap()
    private val sessionTokens = mutableMapOf<String, String>() // token -> room
    private val sessionMembers = mutableMapOf<String, Member>() // session token -> who holds it
    private val mediaTokens = mutableMapOf<String, String>()
    private val diagnosticTokens = mutableMapOf<String, String>()
    private val chatTokens = mutableMapOf<String, Member>()
    private val adminTokens = mutableMapOf<String, Long>() // token -> expiry, epoch ms
    private val licenses = mutableListOf<License>()
    private val tickets = mutableMapOf<String, Ticket>() // media key -> pending upload
    private val media = mutableMapOf<String, StoredMedia>()
    private val playLinks = mutableMapOf<String, String>() // link id -> media key
    private val diagnostics = mutableListOf<DiagnosticUpload>()
    private val sockets = mutableMapOf<WebSocket, Member>() // authenticated chat sockets
    private var joins = 0

    val baseUrl: String get() = "https://localhost:${server.port}"

    fun start(): TokenServiceStub {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@TokenServiceStub) { route(request) }
        }
        server.start()
        return this
    }

    override fun close() = server.shutdown()

    @Synchronized fun addRoom(code: String, provider: String) {
        rooms[code] = provider
    }

    @Synchronized fun provider(code: String): String? = rooms[code]

    /** Switches the room to LiveKit and tells its chat sockets. */
    @Synchronized fun switchToLiveKit(code: String) {
        rooms[code] = "livekit"
        val frame = JSONObject().put("type", "provider").put("provider", "livekit").toString()
        sockets.filterValues { it.room == code }.keys.forEach { it.send(frame) }
    }

    /** Drops the chat sockets of [userId], as a lost connection would. */
    @Synchronized fun dropChat(userId: String) {
        sockets.filterValues { it.userId == userId }.keys.forEach { it.close(1001, "dropped") }
    }

    /** Uploaded chat media by key. */
    @Synchronized fun media(): Map<String, StoredMedia> = media.toMap()

    @Synchronized fun diagnostics(): List<DiagnosticUpload> = diagnostics.toList()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val revoke = Regex("/admin/licenses/([^/]+)/revoke").matchEntire(path)
        val provider = Regex("/rooms/([^/]+)/provider").matchEntire(path)
        return when {
            path == "/rtc/chat" -> MockResponse().withWebSocketUpgrade(ChatSocket())
            path == "/join" -> join(body(request), bearer)
            provider != null -> rooms[provider.groupValues[1]]?.let { json(JSONObject().put("provider", it)) }
                ?: error(404, "ROOM_NOT_FOUND", "会议室不存在")
            path == "/rooms" || path == "/host/activate" || path == "/host/license" ->
                error(403, "HOST_AUTH_INVALID", "主持人授权无效，请联系管理员")
            path == "/admin/login" -> if (body(request).optString("key") != adminKey || adminKey.isEmpty()) {
                error(401, "ADMIN_AUTH_INVALID", "管理密钥不正确")
            } else {
                val token = newId()
                adminTokens[token] = System.currentTimeMillis() + 12 * 3600_000L
                json(JSONObject().put("sessionToken", token))
            }
            path.startsWith("/admin/") && (adminTokens[bearer] ?: 0L) < System.currentTimeMillis() ->
                error(401, "ADMIN_AUTH_REQUIRED", "管理登录已失效，请重新登录")
            path == "/admin/logout" -> {
                adminTokens.remove(bearer)
                json(JSONObject())
            }
            path == "/admin/rooms" -> {
                var code: String
                do code = (100_000_000 + random.nextInt(900_000_000)).toString() while (code in rooms)
                rooms[code] = "livekit"
                json(JSONObject().put("roomCode", code))
            }
            path == "/admin/licenses" && request.method == "GET" -> json(
                JSONObject().put(
                    "licenses",
                    JSONArray(
                        licenses.map {
                            JSONObject().put("", it.id).put("label", it.label).put("status", it.status)
                                .put("expiresAt", it.expiresAt ?: JSONObject.NULL)
                        },
                    ),
                ),
            )
            path == "/admin/licenses" -> {
                val body = body(request)
                val expiresAt = if (body.isNull("expiresAt")) null else body.optString("expiresAt")
                licenses += License(newId(), body.optString("label"), "pending", expiresAt)
                json(JSONObject().put("activationCode", newId().take(16).uppercase()))
            }
            revoke != null -> licenses.find { it.id == revoke.groupValues[1] }?.let {
                it.status = "revoked"
                json(JSONObject())
            } ?: error(404, "LICENSE_NOT_FOUND", "授权不存在")
            path == "/media/upload" -> uploadTicket(body(request), mediaTokens[bearer])
            path == "/media/store" -> store(request)
            path == "/media/play" -> play(body(request), mediaTokens[bearer])
            path.startsWith("/media/file/") -> media[playLinks[path.removePrefix("/media/file/")]]?.let {
                MockResponse().setHeader("Content-Type", it.mime).setBody(Buffer().write(it.bytes))
            } ?: error(404, "MEDIA_NOT_FOUND", "文件不存在")
            path == "/diagnostics/upload" -> diagnosticTokens[bearer]?.let { room ->
                val upload = DiagnosticUpload(newId(), room, request.body.readUtf8())
                diagnostics += upload
                json(JSONObject().put("", upload.id))
            } ?: error(401, "DIAGNOSTIC_AUTH_INVALID", "诊断凭证无效")
            else -> error(404, "NOT_FOUND", "接口不存在")
        }
    }

    private fun join(body: JSONObject, bearer: String?): MockResponse {
        val code = body.optString("roomCode")
        val provider = rooms[code] ?: return error(404, "ROOM_NOT_FOUND", "会议室不存在")
        if (body.optBoolean("renew")) {
            if (sessionTokens[bearer] != code) return error(401, "SESSION_INVALID", "会话已失效，请重新加入")
            val session = issue(sessionTokens, code).also { sessionMembers[it] = sessionMembers.getValue(bearer!!) }
            return json(JSONObject().put("sessionToken", session).put("mediaToken", issue(mediaTokens, code)))
        }
        // A join that presents its session token for this room stays the same participant.
        val member = sessionMembers[bearer]?.takeIf { sessionTokens[bearer] == code } ?: Member(code, "u${++joins}", "访客$joins")
        val userId = member.userId
        val name = member.name
        val response = JSONObject()
            .put("sessionToken", issue(sessionTokens, code).also { sessionMembers[it] = member })
            .put("mediaToken", issue(mediaTokens, code))
            .put("diagnosticToken", issue(diagnosticTokens, code))
        val offered = body.optJSONArray("") ?: JSONArray()
        val artcOffered = (0 until offered.length()).any { offered.optString(it) == "artc" }
        if (provider == "artc" && !body.optBoolean("wantSession") && artcOffered) {
            val chatToken = newId()
            chatTokens[chatToken] = Member(code, userId, name)
            val artc = JSONObject()
                .put("appId", "stub-app")
                .put("channelId", code)
                .put("userId", userId)
                .put("nonce", newId())
                .put("timestamp", System.currentTimeMillis() / 1000 + 3600)
                .put("token", newId())
            return json(
                response.put("provider", "artc").put("artc", artc).put("name", name).put("chatToken", chatToken),
            )
        }
        val grant = JSONObject().put("room", code).put("identity", userId).put("name", name).toString()
        return json(
            response.put("provider", "livekit")
                .put("token", "lkstub." + Base64.getUrlEncoder().withoutPadding().encodeToString(grant.toByteArray()))
                .put("livekitUrl", "wss://localhost:${server.port}/livekit"),
        )
    }

    private fun uploadTicket(body: JSONObject, room: String?): MockResponse {
        room ?: return error(401, "MEDIA_AUTH_INVALID", "媒体凭证已失效")
        val kind = Kind.values().find { it.wire == body.optString("kind") }
            ?: return error(400, "MEDIA_KIND_INVALID", "不支持的文件类型")
        val size = body.optLong("size")
        if (size !in 1..kind.maxBytes) return error(413, "MEDIA_TOO_LARGE", "文件过大")
        val key = "rooms/$room/${newId()}.${kind.ext}"
        tickets[key] = Ticket(kind, size)
        return json(
            JSONObject()
                .put("key", key)
                .put("fields", JSONObject().put("key", key).put("Content-Type", kind.mime))
                .put("url", "$baseUrl/media/store"),
        )
    }

    // Form upload: the ticket's fields, then the file part.
    private fun store(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return error(400, "UPLOAD_INVALID", "上传格式错误")
        val fields = mutableMapOf<String, String>()
        var file: ByteArray? = null
        var fileType: String? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (name == "file") {
                    file = part.body.readByteArray()
                    fileType = part.headers["Content-Type"]
                } else if (name != null) {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        val key = fields["key"]
        val ticket = tickets[key]
        val bytes = file
        if (key == null || ticket == null || bytes == null || bytes.size.toLong() !in 1..ticket.size ||
            fields["Content-Type"] != ticket.kind.mime || fileType != ticket.kind.mime
        ) {
            return error(400, "UPLOAD_INVALID", "上传被拒绝")
        }
        tickets.remove(key)
        media[key] = StoredMedia(bytes, ticket.kind.mime)
        return MockResponse().setResponseCode(204)
    }

    private fun play(body: JSONObject, room: String?): MockResponse {
        room ?: return error(401, "MEDIA_AUTH_INVALID", "媒体凭证已失效")
        val key = body.optString("key")
        if (!key.startsWith("rooms/$room/") || key !in media) return error(404, "MEDIA_NOT_FOUND", "文件不存在")
        val link = newId()
        playLinks[link] = key
        return json(JSONObject().put("url", "$baseUrl/media/file/$link"))
    }

    private inner class ChatSocket : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@TokenServiceStub) { relay(webSocket, text) }
        }

        private fun relay(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            val me = sockets[webSocket]
            if (me == null) {
                // A renewed session token also authenticates, as the member who holds it.
                val member = chatTokens[frame.optString("token")] ?: sessionMembers[frame.optString("token")]
                if (frame.optString("type") != "auth" || member == null) {
                    webSocket.send(JSONObject().put("type", "error").put("error", "聊天凭证无效").toString())
                    webSocket.close(1008, "unauthorized")
                    return
                }
                sockets[webSocket] = member
                webSocket.send(JSONObject().put("type", "ready").toString())
                sendRoster(member.room)
                return
            }
            val id = frame.optString("id")
            val topic = frame.opt("topic") as? String
            val payload = frame.opt("payload") as? String
            if (frame.optString("type") != "message" || topic == null || payload == null) {
                webSocket.send(JSONObject().put("type", "error").put("id", id).toString())
                return
            }
            webSocket.send(JSONObject().put("type", "ack").put("id", id).toString())
            val relayed = JSONObject().put("type", "message").put("topic", topic).put("payload", payload)
                .put("name", me.name).toString()
            sockets.filter { it.key !== webSocket && it.value.room == me.room }.keys.forEach { it.send(relayed) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) {
            synchronized(this@TokenServiceStub) { sockets.remove(webSocket)?.let { sendRoster(it.room) } }
        }
    }

    private fun sendRoster(room: String) {
        val members = sockets.filterValues { it.room == room }
        val participants = JSONArray(
            members.values.distinctBy { it.userId }.map { JSONObject().put("userId", it.userId).put("name", it.name) },
        )
        val frame = JSONObject().put("type", "roster").put("participants", participants).toString()
        members.keys.forEach { it.send(frame) }
    }

    private fun issue(tokens: MutableMap<String, String>, room: String): String = newId().also { tokens[it] = room }

    private fun newId(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun body(request: RecordedRequest): JSONObject =
        runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }

    private fun json(body: JSONObject, status: Int = 200): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: String, message: String): MockResponse =
        json(JSONObject().put("code", code).put("error", message), status)

    companion object {
        private const val PEM_PROPERTY = "com.belvetro.dev.stubs.tokenservice.pem"

        /**
         * The localhost certificate, one per process (kept in a system property so every class
         * loader shares it). Making it also points the JVM's default trust store at a temp
         * PKCS12 file holding it and the usual roots, so a plain OkHttpClient() trusts the stub.
         */
        val certificate: HeldCertificate by lazy {
            synchronized(System.getProperties()) {
                System.getProperty(PEM_PROPERTY)?.let { return@lazy HeldCertificate.decode(it) }
                val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
                val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                val roots = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }
                    .trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
                roots.forEachIndexed { i, root -> store.setCertificateEntry("root$i", root) }
                store.setCertificateEntry("tokenservice", held.certificate)
                val file = File.createTempFile("tokenservice", ".p12").apply { deleteOnExit() }
                file.outputStream().use { store.store(it, "changeit".toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", file.path)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty(PEM_PROPERTY, held.certificatePem() + held.privateKeyPkcs8Pem())
                held
            }
        }
    }
}
