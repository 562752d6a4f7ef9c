/*
 * Wraps a backend HTTP API in suspend functions that each build a request, send it through one
 * shared OkHttpClient and turn the reply into a result type. JSON endpoints go through request,
 * which joins baseUrl and path, adds the bearer token and device header, and turns non-2xx replies
 * into TokenServiceException. Every network call, including raw uploads and downloads, ends in
 * execute, which bridges OkHttp's asynchronous callback to a cancellable coroutine. Chat media
 * runs in order: uploadTicket gets a signed form, uploadMedia posts the file to it, playUrl
 * resolves a key to an HTTPS address, then fetchPoster or downloadVideo reads it.
 */
package com.belvetro.dev

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.alivc.rtc.AliRtcAuthInfo

import java.io.File
import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import okio.BufferedSink

import org.json.JSONArray
import org.json.JSONObject

/** Backend client for rooms, host licenses, admin actions and chat media. */
class TokenService {
    /**
     * One client instance serves every call in this class, so all requests share its connection
     * pool and dispatcher.
     */
    private val client = OkHttpClient()

    suspend fun createRoom(
        baseUrl: String,
        token: String?,
        deviceId: String,
    ): String {
        // Passing an empty JSONObject makes request send a POST; a null token means no
        // Authorization header is added.
        val response = request(
            baseUrl,
            "/rooms",
            JSONObject(),
            token,
            deviceId,
        )
        return response.getString("roomCode")
    }

    suspend fun activate(
        baseUrl: String,
        code: String,
        deviceId: String,
    ): HostActivation {
        // No token here, and the device id travels in the JSON body rather than in the X-Device-ID
        // header.
        val response = request(
            baseUrl,
            "/host/activate",
            JSONObject()
                .put("code", code)
                .put("deviceId", deviceId),
        )
        return HostActivation(
            response.getString("hostToken"),
            response.getJSONObject("license").toLicense(),
        )
    }

    /**
     * With no body argument, request sends a GET.
     */
    suspend fun license(
        baseUrl: String,
        token: String,
        deviceId: String,
    ): HostLicense =
        request(
            baseUrl,
            "/host/license",
            token = token,
            deviceId = deviceId,
        )
            .getJSONObject("license")
            .toLicense()

    suspend fun adminLogin(baseUrl: String, key: String): String =
        request(
            baseUrl,
            "/admin/login",
            JSONObject().put("key", key).put("label", "Android"),
        )
            .getString("sessionToken")

    suspend fun adminLogout(baseUrl: String, token: String) {
        // The reply body is parsed and discarded; only a failure status or an unparseable body
        // makes this throw.
        request(
            baseUrl,
            "/admin/logout",
            JSONObject(),
            token,
        )
    }

    suspend fun adminCreateRoom(
        baseUrl: String,
        token: String,
    ): String =
        request(baseUrl, "/admin/rooms", JSONObject(), token)
            .getString("roomCode")

    suspend fun adminLicenses(
        baseUrl: String,
        token: String,
    ): List<AdminLicense> {
        // getJSONArray throws JSONException when the reply has no licenses array, and that
        // propagates to the caller.
        val licenses = request(
            baseUrl,
            "/admin/licenses",
            token = token,
        ).getJSONArray("licenses")
        // Maps each index to an AdminLicense; a missing label throws, while a missing status
        // becomes an empty string.
        return (0 until licenses.length()).map {
            val item = licenses.getJSONObject(it)
            AdminLicense(
                id = item.getString(""),
                label = item.getString("label"),
                status = item.optString("status"),
                expiresAt = if (item.isNull("expiresAt")) {
                    null
                } else {
                    item.optString("expiresAt")
                },
            )
        }
    }

    suspend fun adminCreate(
        baseUrl: String,
        token: String,
        label: String,
        expiresAt: String?,
    ): String {
        // JSONObject.NULL keeps expiresAt in the payload as an explicit null, because putting a
        // Kotlin null would remove the key instead.
        val payload = JSONObject()
            .put("label", label)
            .put("expiresAt", expiresAt ?: JSONObject.NULL)
        return request(
            baseUrl,
            "/admin/licenses",
            payload,
            token,
        )
            .getString("activationCode")
    }

    suspend fun adminRevoke(
        baseUrl: String,
        token: String,
        id: String,
    ) {
        // The id is inserted into the path as given, with no encoding.
        request(
            baseUrl,
            "/admin/licenses/$id/revoke",
            JSONObject(),
            token,
        )
    }

    /**
     * expiresAt becomes null when it is absent, JSON null or blank; a missing label becomes an
     * empty string.
     */
    private fun JSONObject.toLicense(): HostLicense =
        HostLicense(
            id = getString(""),
            label = optString("label", ""),
            expiresAt = if (isNull("expiresAt")) {
                null
            } else {
                optString("expiresAt").takeIf { it.isNotBlank() }
            },
        )

    suspend fun join(
        baseUrl: String,
        roomCode: String,
        sessionToken: String? = null,
        legacy: Boolean = false,
    ): JoinResponse {
        val payload = JSONObject()
            .put("roomCode", roomCode)
            .put("client", "android/1.0.18")
        // Legacy joins ask for a session instead of listing supported providers, so the two
        // payloads never carry both keys.
        if (legacy) {
            payload.put("wantSession", true)
        } else {
            // Advertise the providers this build supports.
            payload.put(
                "",
                JSONArray(listOf("artc", "livekit")),
            )
        }
        // A 404 from /join is turned into RoomNotFoundException inside request before any JSON is
        // parsed.
        val response = request(
            baseUrl,
            "/join",
            payload,
            sessionToken,
        )
        // The as? cast means a non-string mediaToken, such as a number, is treated as absent, just
        // like a blank one.
        val mediaToken = (
            response.opt("mediaToken")
                as? String
            )?.takeIf { it.isNotBlank() }
        // Falls back to the caller's session token, so this is null only when the reply has none
        // and none was passed in.
        val grantedSession = (
            response.opt("sessionToken")
                as? String
            )?.takeIf { it.isNotBlank() }
            ?: sessionToken
        val diagnosticToken = response
            .optString("diagnosticToken")
            .takeIf { it.isNotBlank() }
        // A reply without a provider field takes the LiveKit path below.
        val provider = response.optString(
            "provider",
            "livekit",
        )
        if (provider == "artc") {
            // A missing artc object or field throws JSONException out of join instead of a
            // TokenServiceException.
            val obj = response.getJSONObject("artc")
            val info = AliRtcAuthInfo().apply {
                appId = obj.getString("appId")
                channelId = obj.getString("channelId")
                userId = obj.getString("userId")
                nonce = obj.getString("nonce")
                timestamp = obj.getLong("timestamp")
                token = obj.getString("token")
            }
            // optBoolean makes viewer false when the field is missing or not a boolean.
            return JoinResponse.Artc(
                info,
                response.getString("name"),
                response.getString("chatToken"),
                response.optBoolean("viewer"),
                mediaToken,
                grantedSession,
                diagnosticToken,
            )
        }
        // Any provider other than the known ones is rejected.
        if (provider != "livekit") {
            // Any provider other than artc or livekit ends up here as an IOException.
            throw IOException("当前版本不支持此线路")
        }
        // token and livekitUrl are required; a missing one throws JSONException.
        return JoinResponse.LiveKit(
            response.getString("token"),
            response.getString("livekitUrl"),
            mediaToken,
            grantedSession,
            diagnosticToken,
        )
    }

    suspend fun provider(
        baseUrl: String,
        code: String,
        sessionToken: String?,
    ): String =
        request(
            baseUrl,
            "/rooms/$code/provider",
            token = sessionToken,
        )
            .getString("provider")

    suspend fun uploadDiagnostics(
        baseUrl: String,
        token: String,
        bytes: ByteArray,
    ): String {
        // Rejects an empty payload or one over 1048576 bytes with IllegalArgumentException before
        // any network work.
        require(bytes.isNotEmpty() && bytes.size <= 1048576)
        // Built by hand instead of through request, so the body can be NDJSON rather than a JSON
        // object.
        return execute(
            Request.Builder()
                .url(
                    "${baseUrl.trim().trimEnd(*charArrayOf())}" +
                        "/diagnostics/upload",
                )
                .header(
                    "Authorization",
                    "Bearer $token",
                )
                .post(
                    bytes.toRequestBody(
                        "application/x-ndjson".toMediaType(),
                    ),
                )
                .build(),
        ) { response ->
            val json = runCatching {
                JSONObject(
                    response.body?.string().orEmpty(),
                )
            }.getOrNull()
            // Unlike request, a failure without an error text leaves the message empty instead of
            // using a fallback.
            if (!response.isSuccessful) {
                throw TokenServiceException(
                    response.code,
                    json?.optString("code").orEmpty(),
                    json?.optString("error")
                        ?.takeIf { it.isNotBlank() }
                        ?: "",
                )
            }
            // An empty or non-JSON success body ends up as an IOException here.
            json?.getString("") ?: throw IOException("服务响应为空")
        }
    }

    suspend fun renew(
        baseUrl: String,
        code: String,
        token: String,
    ): Pair<String, String> {
        // A renew also posts to /join, so a 404 here becomes RoomNotFoundException too.
        val response = request(
            baseUrl,
            "/join",
            JSONObject()
                .put("roomCode", code)
                .put("renew", true),
            token,
        )
        // Both tokens are required; the pair is (sessionToken, mediaToken).
        return response.getString("sessionToken") to
            response.getString("mediaToken")
    }

    suspend fun uploadTicket(
        baseUrl: String,
        mediaToken: String,
        kind: ChatMediaKind,
        size: Long,
    ): UploadTicket {
        // Fails with IllegalArgumentException before any request when size is zero, negative or
        // above the kind's limit.
        require(size in 1..kind.maxBytes)
        val response = request(
            baseUrl,
            "/media/upload",
            JSONObject()
                .put("kind", kind.wireName)
                .put("size", size),
            mediaToken,
        )
        // The casts throw ClassCastException when the key or any form field value is not a string.
        val key = response.get("key") as String
        val raw = response.getJSONObject("fields")
        val fields = raw.keys().asSequence()
            .associateWith { raw.get(it) as String }
        // The ticket must match the requested media kind and leave the file part to us.
        check(
            kind.accepts(key) &&
                fields["key"] == key &&
                fields["Content-Type"] == kind.mime &&
                "file" !in fields,
        )
        // httpsUrl rejects a non-HTTPS upload URL or one carrying credentials.
        return UploadTicket(
            httpsUrl(response.getString("url")),
            key,
            fields,
        )
    }

    suspend fun playUrl(
        baseUrl: String,
        mediaToken: String,
        key: String,
    ): HttpUrl {
        val response = request(
            baseUrl,
            "/media/play",
            JSONObject().put("key", key),
            mediaToken,
        )
        return httpsUrl(response.getString("url"))
    }

    suspend fun uploadMedia(
        ticket: UploadTicket,
        kind: ChatMediaKind,
        file: File,
        progress: (Int) -> Unit = {},
    ) {
        val form = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        // Every ticket field is added before the file part, which is appended only after the form
        // and body are ready.
        ticket.fields.forEach { (name, value) ->
            form.addFormDataPart(name, value)
        }
        // The length is read from disk again and checked against the kind's limit, independent of
        // the size sent with uploadTicket.
        val length = file.length()
        require(length in 1..kind.maxBytes)
        // Streams the file instead of loading it whole; isOneShot tells OkHttp this body cannot be
        // written a second time.
        val data = object : RequestBody() {
            override fun contentType() = kind.mime.toMediaType()
            override fun contentLength() = length
            override fun isOneShot() = true

            override fun writeTo(sink: BufferedSink) {
                var sent = 0L
                var lastPercent = -1
                file.inputStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        sink.write(buffer, 0, read)
                        // Example: for a 200000-byte file the first 32 KiB read gives 32768 * 100
                        // / 200000 = 16 percent, and the last read would give 100, reported as 99.
                        sent += read
                        // Capped at 99 until the upload response arrives.
                        val percent = (sent * 100 / length)
                            .toInt()
                            .coerceAtMost(99)
                        // Several reads can land on the same percent, so progress is called only
                        // when the value changes.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            progress(percent)
                        }
                    }
                }
            }
        }
        form.addFormDataPart("file", file.name, data)
        // Only HTTP 204 counts as success; any other status, 200 included, throws.
        execute(
            Request.Builder()
                .url(ticket.url)
                .post(form.build())
                .build(),
        ) { response ->
            if (response.code != 204) {
                throw IOException("OSS upload returned HTTP ${response.code}")
            }
        }
    }

    suspend fun fetchPoster(url: HttpUrl): Bitmap = execute(
        Request.Builder().url(url).build(),
    ) { response ->
        val source = requireBody(response).source()
        // request(max + 1) returns true only when the body holds more than maxBytes, so an
        // oversized poster fails the check before being read into memory.
        check(
            !source.request(
                ChatMediaKind.POSTER.maxBytes + 1,
            ),
        )
        val bytes = source.readByteArray()
        // The bounds-only pass reads the image header without allocating pixels, so the format and
        // size checks run first.
        val info = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            info,
        )
        // Only small JPEG posters are accepted.
        check(
            info.outMimeType == "image/jpeg" &&
                info.outWidth in 1..480 &&
                info.outHeight in 1..480,
        )
        // The full decode returns null on bad data, which checkNotNull turns into
        // IllegalStateException.
        checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    suspend fun downloadVideo(
        url: HttpUrl,
        context: Context,
        size: Long,
    ) {
        // The caller's size is checked against the video limit before any request is sent.
        require(size in 1..ChatMediaKind.VIDEO.maxBytes)
        // The body stream is handed over inside consume, so it stays open until saveVideoToMovies
        // returns and is closed afterwards.
        execute(
            Request.Builder().url(url).build(),
        ) { response ->
            saveVideoToMovies(
                context,
                requireBody(response).byteStream(),
                size,
            )
        }
    }

    private fun httpsUrl(value: String): HttpUrl {
        // toHttpUrl throws IllegalArgumentException for a string that is not a valid http or https
        // URL.
        val url = value.toHttpUrl()
        check(
            url.isHttps &&
                url.username.isEmpty() &&
                url.password.isEmpty(),
        )
        return url
    }

    private fun requireBody(
        response: Response,
    ): ResponseBody {
        if (!response.isSuccessful) {
            throw IOException(
                "Media request returned HTTP ${response.code}",
            )
        }
        // Any non-2xx status has already thrown above, so checkNotNull fails only when a
        // successful response has no body.
        return checkNotNull(response.body)
    }

    private suspend fun request(
        baseUrl: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
        deviceId: String? = null,
    ): JSONObject {
        val builder = Request.Builder()
            .url("${baseUrl.trim().trimEnd(*charArrayOf())}$path")
        // A null body means GET; otherwise the JSON is posted with an application/json type.
        if (body == null) {
            builder.get()
        } else {
            builder.post(
                body.toString()
                    .toRequestBody(
                        "application/json".toMediaType(),
                    ),
            )
        }
        if (token != null) {
            builder.header(
                "Authorization",
                "Bearer $token",
            )
        }
        deviceId?.let {
            builder.header("X-Device-ID", it)
        }
        return execute(builder.build()) { response ->
            val raw = response.body?.string().orEmpty()
            if (response.code == 404 && path == "/join") {
                throw RoomNotFoundException()
            }
            // A body that is not a JSON object becomes null instead of throwing here.
            val json = runCatching {
                JSONObject(raw)
            }.getOrNull()
            if (!response.isSuccessful) {
                // The error text falls back to a fixed message when the reply has none or is not
                // JSON.
                throw TokenServiceException(
                    response.code,
                    json?.optString("code")
                        .orEmpty(),
                    json?.optString("error")
                        ?.takeIf { it.isNotBlank() }
                        ?: "服务暂时不可用，请稍后重试",
                )
            }
            json ?: throw IOException("服务响应为空")
        }
    }

    /**
     * consume runs on OkHttp's callback thread, not in the calling coroutine, and its result or
     * exception resumes the caller.
     */
    private suspend fun <R> execute(
        request: Request,
        consume: (Response) -> R,
    ): R = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call, which then reaches onFailure; resuming
        // an already cancelled continuation has no effect.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(
            object : Callback {
                override fun onFailure(
                    call: okhttp3.Call,
                    error: IOException,
                ) {
                    // Network failures, timeouts and cancellation reach the caller as the
                    // IOException OkHttp reports.
                    continuation.resumeWithException(error)
                }

                override fun onResponse(
                    call: okhttp3.Call,
                    response: Response,
                ) {
                    val value = try {
                        // use closes the response after consume returns or throws, so consume must
                        // read everything it needs before returning.
                        response.use {
                            // A cancelled caller gets nothing; the response is just closed.
                            if (!continuation.isActive) {
                                return
                            }
                            consume(it)
                        }
                    } catch (error: Exception) {
                        continuation.resumeWithException(error)
                        return
                    }
                    continuation.resume(value)
                }
            },
        )
    }
}
