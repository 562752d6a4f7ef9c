/*
 * Holds Android call helpers. They name participants, save a bitmap into the shared
 * Pictures/<brand> gallery, and gate a feature on the process ABI. They also scale screen-share
 * dimensions and decide when channel authorization needs renewing. Saving picks the MediaStore
 * route or the direct-file route by SDK level, and each route cleans up its partial output when it
 * fails.
 */
package com.belvetro.dev

import android.Manifest

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.datastream.StreamBytesOptions
import io.livekit.android.room.datastream.StreamTextOptions
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.CompletableJob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.RtpParameters

// Display name for a participant: its name if not blank, else the last four
// characters of its identity, or empty if neither is set.
internal fun Participant.displayName(): String =
    name?.takeIf { it.isNotBlank() } ?: identity?.value?.takeLast(4) ?: ""

// Saves the bitmap as a JPEG under Pictures/<brand> and reports whether it succeeded.
internal fun saveImageToGallery(context: Context, bitmap: Bitmap): Boolean {
    // Any exception becomes false, including one thrown while the strings are looked up.
    return try {
        val brand = context.getString(R.string.meeting_brand)
        val fileName = "${context.getString(R.string.media_file_prefix)}_${System.currentTimeMillis()}.jpg"
        // On API 29 and above the image goes through MediaStore with a relative path. Older
        // versions write straight into the public Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToMediaStore(context, bitmap, brand, fileName)
        } else {
            saveToFile(context, bitmap, brand, fileName)
        }
    } catch (e: Exception) {
        false
    }
}

private fun saveToMediaStore(
    context: Context,
    bitmap: Bitmap,
    brand: String,
    fileName: String
): Boolean {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/$brand")
        // The pending flag hides the row from other apps until the JPEG is fully written. It is
        // cleared only after the write succeeds.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return false
    return try {
        val stream = checkNotNull(resolver.openOutputStream(uri))
        stream.use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        check(resolver.update(uri, done, null, null) == 1)
        true
    } catch (e: Exception) {
        // Removes the half-written row so no empty gallery entry is left behind.
        resolver.delete(uri, null, null)
        false
    }
}

private fun saveToFile(
    context: Context,
    bitmap: Bitmap,
    brand: String,
    fileName: String
): Boolean {
    val dir = File(
        @Suppress("DEPRECATION")
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        brand
    )
    // The mkdirs result is ignored. If the folder is missing, opening the stream throws, and that
    // case returns false.
    dir.mkdirs()
    val file = File(dir, fileName)
    try {
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
    } catch (e: Exception) {
        // Deletes the partial file so a failed compress leaves nothing behind.
        file.delete()
        return false
    }
    return try {
        // The scan runs without a callback, so true means the scan was requested, not that it
        // finished.
        MediaScannerConnection.scanFile(
            context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null
        )
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Only these two ARM ABIs give true. Null or any other value gives false.
 */
internal fun supportsArtc(processAbi: String?): Boolean =
    processAbi == "arm64-v8a" || processAbi == "armeabi-v7a"

internal fun screenShareSize(
    widthPixels: Int,
    heightPixels: Int,
    longSide: Int = 1280
): Pair<Int, Int> {
    // Scale is capped at 1, so images are never enlarged. The result is always ordered as long
    // side, then short side. For example, 2560x1440 gives scale 0.5 and returns (1280, 720), while
    // 1000x800 keeps scale 1 and returns (1000, 800).
    val scale = minOf(1.0, longSide.toDouble() / maxOf(widthPixels, heightPixels).toDouble())
    return (maxOf(widthPixels, heightPixels) * scale).toInt() to
        (minOf(widthPixels, heightPixels) * scale).toInt()
}

/**
 * This is true once 600 seconds or fewer remain, including after expiry. With an expiry of 1000, a
 * now of 400 gives true and a now of 399 gives false.
 */
internal fun channelAuthDue(expirySeconds: Long, nowSeconds: Long): Boolean =
    expirySeconds - nowSeconds <= 10 * 60

/**
 * Wait after a successful renewal: 5 × 60 × 1000 = 300000 ms.
 */
private const val RENEW_NORMAL_MS = 5 * 60 * 1000L
/**
 * Wait after a failed token renewal: 60000 ms.
 */
private const val RENEW_RETRY_MS = 60 * 1000L
/**
 * Short wait (5000 ms) used while a channel-authorization rejoin is pending or has just failed.
 */
private const val RENEW_ARTC_AUTH_RETRY_MS = 5 * 1000L

/*
 * Owns one LiveKit room for a call and exposes its UI state as a StateFlow, which every writer
 * updates through a compare-and-set retry loop. The init block wires the room: an audio-device
 * listener mirrors the speakerphone choice into state, and three chat stream handlers label each
 * sender and hand the stream to a receiver on the scope. A long-lived coroutine feeds room events
 * to RoomEventCollector. Foreground changes go to diagnostics and to any ArtcMeeting, and only then
 * into state.
 */
class CallSession(application: Application) {
    internal val application: Application = application
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate runs
     * launched work at once when already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val service = TokenService()
    private var joinJob: Job? = null
    private var providerJob: Job? = null
    internal var audioStatsJob: Job? = null
    /**
     * The parent is the scope's job, so cancelling the scope also cancels video receivers, while
     * this job can cancel them as a group without touching other coroutines.
     */
    private var videoJob: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
    private val videoSendLock = Mutex()
    private val videoDrafts = mutableMapOf<String, VideoDraft>()
    internal val adminCredentials: EncryptedTokenStore? =
        EncryptedTokenStore(application.getSharedPreferences("admin_session", Context.MODE_PRIVATE), "tongping_admin_session_v1")
    internal var adminToken: String? = adminCredentials?.readToken()
    private val hostCredentials = HostCredentialStore(application)
    /**
     * Read once at construction, and its presence sets hostAuthorized in the initial state.
     */
    private var hostToken: String? = hostCredentials.readToken()
    private val handoff = ScreenShareHandoff()
    /**
     * Construction throws ClassCastException unless the application is a ScreenShareApplication.
     */
    internal val diagnostics = (application as ScreenShareApplication).diagnostics
    private val audioDiagnostics = CallAudioDiagnostics(application, diagnostics)

    init {
        // Property initializers and init blocks run in declaration order, so this block runs
        // before mutableState exists and must not read state.
        diagnostics.record("app_start", "restored" to CallService.restored.get())
    }
    private val diagnosticTokens =
        EncryptedTokenStore(application.getSharedPreferences("diagnostic_upload", Context.MODE_PRIVATE), "tongping_diagnostic_upload_v1")
    private var diagnosticUploading = false
    internal var mediaCredentials: CallSession.MediaCredentials? = null
    internal var meetingAuthorization: CallSession.MeetingAuthorization? = null
    internal var artc: ArtcMeeting? = null
    internal var frameRepeater: FrameRepeatProcessor? = null
    internal var screenTrack: LocalScreencastVideoTrack? = null
    private var artcShareServiceStarted = false
    private var warnedAboutVideoUpload = false
    private var remoteShareSid: String? = null
    internal var noticeJob: Job? = null
    internal var shareJob: Job? = null
    internal var microphoneJob: Job? = null
    internal var renewalJob: Job? = null
    /**
     * Read through chatEpoch, and each stream handler captures its value when the stream arrives.
     */
    internal var chatGeneration = 0
    internal var intentionalLeave: Boolean = true
    val room: Room
    internal val mutableState: MutableStateFlow<RoomUiState>
    val state: StateFlow<RoomUiState>

    val chatEpoch: Int
        get() = chatGeneration

    init {
        this.room = LiveKit.create(application, RoomOptions(true, true))
        this.mutableState = MutableStateFlow(
            RoomUiState(
                hostAuthorized = hostToken != null,
                adminLoggedIn = adminToken != null,
            )
        )
        this.state = mutableState.asStateFlow()
        // Whenever the selected device changes, speaker becomes true only for
        // AudioDevice.Speakerphone, and output diagnostics are logged only in a LiveKit meeting
        // with no ArtcMeeting.
        room.audioSwitchHandler?.registerAudioDeviceChangeListener { _, selectedDevice ->
            while (true) {
                // The empty branch retries until the copy is applied to an unchanged value, so
                // concurrent state writes are not lost.
                var current = mutableState.value
                if (!mutableState.compareAndSet(current, current.copy(speaker = selectedDevice is AudioDevice.Speakerphone)))
                else break
            }
            if (artc == null && state.value.inMeeting) {
                audioDiagnostics.output("livekit", selectedDevice?.javaClass?.simpleName)
            }
        }
        // Each handler captures the chat generation current when the stream arrives.
        room.registerTextStreamHandler("lk.chat") { reader, participantIdentity ->
            val generation = chatGeneration
            // Falls back to the last four characters of the identity, so identity "user-1234abcd"
            // with no display name shows as "abcd".
            val sender = room.remoteParticipants[participantIdentity]?.displayName()
                ?: participantIdentity.value.takeLast(4)
            scope.launch { receiveChatText(reader, generation, sender) }
        }
        room.registerByteStreamHandler("lk.chat.image") { reader, participantIdentity ->
            val generation = chatGeneration
            val sender = room.remoteParticipants[participantIdentity]?.displayName()
                ?: participantIdentity.value.takeLast(4)
            scope.launch { receiveChatImage(reader, generation, sender) }
        }
        room.registerTextStreamHandler("lk.chat.video") { reader, participantIdentity ->
            val generation = chatGeneration
            val sender = room.remoteParticipants[participantIdentity]?.displayName()
                ?: participantIdentity.value.takeLast(4)
            // Video receivers run under videoJob rather than directly under the scope.
            scope.launch(videoJob) { receiveChatVideo(reader, generation, sender) }
        }
        // Collects for the scope's whole lifetime.
        scope.launch { room.events.events.collect(RoomEventCollector(this@CallSession)) }
        if (adminToken != null) {
            adminRefresh()
        }
    }

    /**
     * Diagnostics and the ArtcMeeting are told only when the value differs from the stored one, so
     * both checks must run before the state write below.
     */
    fun setAppForeground(value: Boolean) {
        if (state.value.appForeground != value) {
            diagnostics.record("app_foreground", "active" to value)
        }
        if (state.value.appForeground != value
        ) {
            artc?.foregroundChanged(value)
        }
        while (true) {
            var current = mutableState.value
            if (!mutableState.compareAndSet(current, current.copy(appForeground = value)))
            else break
        }
    }

    /*
     * Handles per-call chat and diagnostic actions, all of which update one shared RoomUiState flow. A
     * diagnostic upload runs on the given scope. clearChat bumps the generation counter, swaps in a
     * fresh video job and deletes cached drafts. sendVideo adds a pending message and a
     * cache-directory draft keyed by the message id, then hands off to transmitVideo.
     */
    fun uploadDiagnostics() {
        // The flag is set before launch and reset in finally, so a repeated tap during an upload
        // is ignored.
        if (diagnosticUploading) return
        val token = diagnosticTokens.readToken()
        if (token == null) {
            showToast("请先加入一次会议，再上传诊断日志")
            return
        }
        diagnosticUploading = true
        diagnostics.record("diagnostic_upload_requested")
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { diagnosticsBytes() }
                val uploadId = service.uploadDiagnostics(state.value.serviceUrl, token, bytes)
                showToast("诊断日志已上传，编号：$uploadId")
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a failed upload.
                throw exception
            } catch (exception: TokenServiceException) {
                // A 401 clears the stored token, so the next attempt shows the join-first toast
                // instead of reusing it.
                if (exception.status == 401) diagnosticTokens.clear()
                showToast(if (exception.status == 401) "上传凭据已过期，请重新加入一次会议" else "上传失败，请检查网络后重试")
            } catch (_: Exception) {
                showToast("上传失败，请检查网络后重试")
            } finally {
                diagnosticUploading = false
            }
        }
    }
    fun setViewQuality(value: ViewQuality) = mutableState.update { it.copy(viewQuality = value) }
    fun setChatExpanded(value: Boolean) = mutableState.update { it.copy(chatExpanded = value, unread = if (value) 0 else it.unread) }
    internal fun clearChat() {
        chatGeneration++
        mediaCredentials = null
        warnedAboutVideoUpload = false
        // The new job is installed before the old one is cancelled, so videos sent after the reset
        // attach to the new job.
        val oldVideoJob = videoJob
        val directories = videoDrafts.values.map { it.directory }
        videoDrafts.clear()
        videoJob = SupervisorJob(scope.coroutineContext[Job])
        oldVideoJob.cancel()
        if (directories.isNotEmpty()) {
            scope.launch(Dispatchers.IO) {
                // Waiting for the cancelled work to finish keeps its files from being deleted
                // while they are still being written.
                oldVideoJob.join()
                directories.forEach { it.deleteRecursively() }
            }
        }
        mutableState.update { it.copy(messages = emptyList(), draft = "", unread = 0, chatExpanded = false) }
    }
    fun sendVideo(uri: Uri, generation: Int) {
        // Picks made for an earlier chat, or while not connected, are dropped.
        if (generation != chatGeneration || state.value.connection != "connected") return
        if (mediaCredentials == null) {
            showToast("当前会议不支持发送视频")
            return
        }
        val message = ChatMessage(sender = localName(), mine = true, text = "", sending = true, video = ChatVideo())
        videoDrafts[message.id] = VideoDraft(uri, File(application.cacheDir, "chat-video/${message.id}"))
        mutableState.update { it.copy(messages = it.messages + message) }
        transmitVideo(message.id)
    }
    /**
     * If no message has this id, the list is left unchanged.
     */
    internal fun updateChatMessage(id: String, transform: (ChatMessage) -> ChatMessage) {
        mutableState.update { current -> current.copy(messages = current.messages.map { message -> if (message.id == id) transform(message) else message }) }
    }

    /*
     * Keeps a call room's UI state in a StateFlow and sends queued chat videos. transmitVideo looks up
     * a draft by message id, prepares it, uploads the poster and then the video using the media
     * credentials, sends the payload as text under a fixed topic, and updates the chat message at each
     * stage. The draft fields prepared, posterKey and uploaded cache each finished step, so a retry of
     * the same id resumes instead of repeating work. videoJob is the parent of all send coroutines,
     * and chatGeneration is captured at launch and passed with each progress report.
     */
    // Prepares, uploads and sends the pending video draft with the given message id.
    // Uploads are serialized through videoSendLock; a rejected video drops its message,
    // any other failure marks the message as failed.
    private fun transmitVideo(id: String) {
        val credentials = mediaCredentials ?: return
        val draft = videoDrafts[id] ?: return
        // Captured before launching so progress callbacks report the generation in effect when the
        // send started.
        val generation = chatGeneration
        scope.launch(videoJob) {
            try {
                videoSendLock.withLock {
                    // A draft prepared on an earlier attempt is reused instead of being prepared
                    // again.
                    val prepared = draft.prepared ?: prepareChatVideo(application, draft)
                        .also { draft.prepared = it }
                    updateChatMessage(id) {
                        it.copy(
                            video = ChatVideo(
                                poster = prepared.poster,
                                durationMs = prepared.durationMs,
                                uploadProgress = if (draft.uploaded == null) 0 else 99,
                            ),
                        )
                    }
                    val payload = draft.uploaded ?: run {
                        // The toast is shown only while sharing and only the first time.
                        if (state.value.sharing && !warnedAboutVideoUpload) {
                            warnedAboutVideoUpload = true
                            showVideoToast("直播中发送视频可能影响画面流畅度")
                        }
                        // The poster is uploaded once and reused on retries.
                        val posterFile = prepared.posterFile
                        if (draft.posterKey == null && posterFile != null) {
                            val posterTicket = service.uploadTicket(
                                credentials.baseUrl,
                                credentials.token,
                                ChatMediaKind.POSTER,
                                posterFile.length(),
                            )
                            service.uploadMedia(posterTicket, ChatMediaKind.POSTER, posterFile)
                            draft.posterKey = posterTicket.key
                        }
                        val ticket = service.uploadTicket(
                            credentials.baseUrl,
                            credentials.token,
                            ChatMediaKind.VIDEO,
                            prepared.size,
                        )
                        // Each progress callback launches its own coroutine in scope, outside
                        // videoJob and the lock.
                        service.uploadMedia(ticket, ChatMediaKind.VIDEO, prepared.file) { progress ->
                            scope.launch { transmitVideoProgress(generation, id, progress) }
                        }
                        VideoMessagePayload(
                            key = ticket.key,
                            posterKey = draft.posterKey,
                            durationMs = prepared.durationMs,
                            width = prepared.width,
                            height = prepared.height,
                            size = prepared.size,
                        ).also { draft.uploaded = it }
                    }
                    // Runs only after both uploads; if it throws, draft.uploaded is kept and a
                    // retry skips straight to sending.
                    sendText(id, "lk.chat.video", payload.toJson())
                    updateChatMessage(id) {
                        it.copy(sending = false, video = ChatVideo(media = payload, poster = prepared.poster))
                    }
                    withContext(Dispatchers.IO) {
                        deleteDraftDirectory(draft)
                    }
                    videoDrafts.remove(id)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (rejected: VideoRejected) {
                // A rejected video removes its message from the list entirely rather than marking
                // it failed.
                mutableState.update { current ->
                    current.copy(messages = current.messages.filterNot { it.id == id })
                }
                showVideoToast(rejected.message.orEmpty())
                withContext(Dispatchers.IO) {
                    deleteDraftDirectoryInner(draft)
                }
                videoDrafts.remove(id)
            } catch (error: Exception) {
                if (draft.prepared == null) {
                    withContext(Dispatchers.IO) {
                        deleteDraftDirectoryLast(draft)
                    }
                }
                // The draft stays in videoDrafts, so its cached steps survive for a retry.
                updateChatMessage(id) { it.copy(failed = true, sending = false) }
            }
        }
    }

    /*
     * Handles the chat side of a call: text, image and video messages are kept in one RoomUiState flow
     * that the UI observes, and outgoing items go through transmit or transmitVideo. Images are
     * decoded from a content Uri, shrunk to at most 1600 px on the long edge and JPEG-encoded under
     * MAX_IMAGE_BYTES before sending. Video playback and saving need mediaCredentials to be set first.
     * Sends and retries are ignored unless the connection state reads "connected".
     */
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
            sender = localName(),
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
        scope.launch { CallSessionSendImage(generation, this@CallSession, uri)() }
    }

    internal fun prepareImage(uri: Uri): ChatImage {
        val resolver = application.contentResolver
        // On API 28 and later the decoder targets at most 1600 px on the long edge, so 4000x3000
        // becomes 1600x1200, using a software allocator.
        val decoded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
    fun showToast(text: String) = mutableState.update { it.copy(message = text) }

    /** MeetingApp calls this once it has shown the toast, so the same text can show again. */
    fun clearToast() = mutableState.update { it.copy(message = null) }

    fun saveImage(bitmap: Bitmap) {
        scope.launch {
            // The gallery write runs on the IO dispatcher, and the result is reported back on the
            // scope's context.
            val ok = withContext(Dispatchers.IO) {
                saveImageToGallery(application, bitmap)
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

    /*
     * Holds the state of one call and exposes it as a read-only StateFlow. Setters and actions change
     * that state only through mutableState.update. Outgoing chat goes through transmit, which picks a
     * route for each message: text goes through sendText, and images go as Base64 over the ARTC
     * channel when artc is set, otherwise as a LiveKit byte stream. Incoming ARTC payloads are handed
     * to CallSessionReceiveArtc under videoJob.
     */
    internal fun transmit(message: ChatMessage) {
        // The generation is captured before launching so that a result arriving after
        // chatGeneration changes leaves the current message list alone. For example, a captured 3
        // against a current 4 skips the update.
        val generation = chatGeneration
        scope.launch {
            val failed = try {
                // artc is read once into a local so the null check and the send use the same
                // instance across the suspend.
                val meeting = artc
                if (message.image == null) {
                    sendText(message.id, "lk.chat", message.text)
                } else if (meeting != null) {
                    meeting.send(message.id, "lk.chat.image", Base64.encodeToString(message.image.bytes, Base64.NO_WRAP))
                } else {
                    room.localParticipant.sendBytes(
                        message.image.bytes,
                        StreamBytesOptions("lk.chat.image", mimeType = "image/jpeg", totalSize = message.image.bytes.size.toLong()),
                    ).getOrThrow()
                }
                false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                true
            }
            // Only the entry with the matching id is rewritten, and sending is cleared whether or
            // not the send threw.
            if (generation == chatGeneration) mutableState.update {
                it.copy(messages = it.messages.map { current ->
                    if (current.id == message.id) current.copy(sending = false, failed = failed) else current
                })
            }
        }
    }

    internal fun localName() = artc?.credentials?.name ?: room.localParticipant.displayName()

    // Uses the ARTC channel while a meeting is active, otherwise a LiveKit text stream.
    private suspend fun sendText(id: String, topic: String, payload: String) {
        val meeting = artc
        if (meeting != null) meeting.send(id, topic, payload)
        else room.localParticipant.sendText(payload, StreamTextOptions(topic = topic)).getOrThrow()
    }

    internal fun receiveArtc(topic: String, payload: String, sender: String) {
        // With no active meeting the payload is dropped, and handling runs under videoJob so
        // cancelling that job also cancels it.
        val meeting = artc ?: return
        scope.launch(videoJob) { CallSessionReceiveArtc(topic, sender, payload, this@CallSession, meeting)() }
    }

    fun setServiceUrl(value: String) = mutableState.update { it.copy(serviceUrl = value) }
    fun setDisableSimulcast(value: Boolean) = mutableState.update { it.copy(disableSimulcast = value) }
    fun setDisableFrameRepeat(value: Boolean) = mutableState.update { it.copy(disableFrameRepeat = value) }
    fun screenCaptureDenied() = mutableState.update { it.copy(error = "未同意共享屏幕，无法开始") }
    fun setRoomCode(value: String) = mutableState.update { it.copy(roomCode = value) }
    fun microphoneDenied() {
        diagnostics.record("mic_permission", "active" to false)
        showToast("未授予麦克风权限，点击解除静音可重新授权")
    }
    fun enableMicrophoneAfterPermission(epoch: Int) {
        // A stale epoch, an ended meeting, an already unmuted microphone or a queued microphone
        // change all make a late permission grant do nothing.
        if (epoch != chatEpoch || !state.value.inMeeting || !state.value.muted || state.value.micQueued) return
        diagnostics.record("mic_permission", "active" to true)
        // The foreground service is started before the microphone is toggled.
        ContextCompat.startForegroundService(application, Intent(application, CallService::class.java))
        toggleMicrophone()
    }
    fun setDraft(value: String) = mutableState.update { it.copy(draft = value) }
    fun clearError() = mutableState.update { it.copy(error = null) }

    internal fun clearAdminSession() {
        // Drops the in-memory token, the stored credentials if any, and the admin view together,
        // so no licenses stay visible after sign-out.
        adminToken = null
        adminCredentials?.clear()
        mutableState.update { it.copy(adminLoggedIn = false, adminLicenses = emptyList(), adminActivationCode = null) }
    }

    /**
     * adminAction supplies the token, and the fetched list replaces licenses wholesale.
     */
    fun adminRefresh() = adminAction { token ->
        val list = service.adminLicenses(state.value.serviceUrl, token)
        mutableState.update { it.copy(adminLicenses = list) }
    }

    /*
     * Runs admin license and room actions against TokenService and writes each result into a shared
     * MutableStateFlow of RoomUiState, which callers observe through the read-only state. Each action
     * reads the service URL from the current state, waits for the service call, then copies the
     * returned fields into the state.
     */
    fun adminCreateLicense(label: String, expiresAt: String?) {
        adminAction { token ->
            val created = service.adminCreate(state.value.serviceUrl, token, label.trim(), expiresAt)
            mutableState.update { it.copy(adminActivationCode = created) }
            // The list is fetched again after creation so that it includes the new license; if
            // creation throws, this fetch never runs.
            val licenses = service.adminLicenses(state.value.serviceUrl, token)
            mutableState.update { it.copy(adminLicenses = licenses) }
        }
    }

    fun adminDismissCode() {
        // Clearing the token removes the created code from the state.
        mutableState.update { it.copy(adminActivationCode = null) }
    }

    fun adminRevoke(id: String) {
        adminAction { token ->
            service.adminRevoke(state.value.serviceUrl, token, id)
            val licenses = service.adminLicenses(state.value.serviceUrl, token)
            mutableState.update { it.copy(adminLicenses = licenses) }
        }
    }

    fun adminLogout() {
        adminAction { token ->
            service.adminLogout(state.value.serviceUrl, token)
            clearAdminSession()
        }
    }

    private fun createAdminRoom() {
        // Returns early while a room is being created, while the connection is anything other than
        // "disconnected", or while an admin call is running, so requests never overlap.
        if (state.value.creating || state.value.connection != "disconnected" || state.value.adminBusy) return
        val token = adminToken?:return
        // adminBusy is cleared again on both the success path and the failure path.
        mutableState.update { it.copy(adminBusy = true, adminError = null) }
        scope.launch {
            try {
                val roomCode = service.adminCreateRoom(state.value.serviceUrl, token)
                mutableState.update {
                    it.copy(
                        adminBusy = false,
                        roomCode = roomCode,
                    )
                }
                // Runs only after the room code is stored and adminBusy is false again.
                joinRoom()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as an error.
                throw error
            } catch (error: Exception) {
                // An unauthorized reply for the token still in use ends the admin session.
                if (adminToken == token && error is TokenServiceException && error.status == 401) {
                    clearAdminSession()
                }
                mutableState.update {
                    it.copy(
                        adminBusy = false,
                        adminError = if (error is TokenServiceException) error.message else "创建会议失败，请检查网络后重试",
                    )
                }
            }
        }
    }

    /*
     * Keeps this device's host authorization state and drives it through a token service. Activation
     * sends an entered code and the device id, then saves the returned token and keeps a copy in
     * memory. Refresh re-checks the license with that copy, and clearing wipes both copies. All work
     * runs in one main-thread scope. Every change goes out through a single state flow whose busy flag
     * stops requests from overlapping.
     */
    /** 使用管理员提供的授权码激活本机的 Host credential。 */
    fun activateHost(code: String) {
        // Also refuses while a room is being created, not only while an authorization call is
        // pending.
        if (mutableState.value.hostAuthorizationBusy || mutableState.value.creating) return
        if (code.isBlank()) {
            mutableState.update { it.copy(hostAuthorizationError = "请输入管理员提供的授权码") }
            return
        }
        mutableState.update { it.copy(hostAuthorizationBusy = true, hostAuthorizationError = null) }
        scope.launch {
            try {
                val activation = service.activate(
                    mutableState.value.serviceUrl,
                    code.trim(),
                    hostCredentials.deviceId,
                )
                hostCredentials.saveToken(activation.token)
                hostToken = activation.token
                mutableState.update {
                    it.copy(hostAuthorized = true, hostLicense = activation.license)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(
                    hostAuthorizationError = if (error is TokenServiceException) error.message
                    else "授权失败，请检查网络后重试",
                ) }
            } finally {
                // Runs after success, failure or cancellation, so the busy flag is never left set.
                mutableState.update { it.copy(hostAuthorizationBusy = false) }
            }
        }
    }

    /** 用已保存的 Host credential 重新查询授权状态；服务端判定失效时清除本机授权。 */
    fun refreshHostAuthorization() {
        // Without a cached token there is nothing to check, so the call returns without touching
        // state.
        val token = hostToken ?: return
        if (mutableState.value.hostAuthorizationBusy) return
        mutableState.update { it.copy(hostAuthorizationBusy = true, hostAuthorizationError = null) }
        scope.launch {
            try {
                val license = service.license(
                    mutableState.value.serviceUrl,
                    token,
                    hostCredentials.deviceId,
                )
                mutableState.update {
                    it.copy(hostAuthorized = true, hostLicense = license)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only service errors flagged as invalidating the host wipe the credential, while
                // network failures keep it. The message set next survives because
                // clearHostAuthorization resets the error before it.
                if (error is TokenServiceException && error.invalidatesHost) {
                    clearHostAuthorization()
                }
                mutableState.update { it.copy(
                    hostAuthorizationError = if (error is TokenServiceException) error.message
                    else "无法检查授权，请检查网络后重试",
                ) }
            } finally {
                mutableState.update { it.copy(hostAuthorizationBusy = false) }
            }
        }
    }

    /** 清除本机保存的 Host credential 与授权状态。 */
    fun clearHostAuthorization() {
        hostToken = null
        hostCredentials.clear()
        mutableState.update { it.copy(hostAuthorized = false, hostLicense = null, hostAuthorizationError = null) }
    }

    /*
     * Runs one meeting session: it creates rooms with a host token, joins rooms by a nine-digit code,
     * and keeps the meeting token and media credentials fresh while a call runs. Every
     * change goes through mutableState, which callers observe as state, and all work runs as
     * coroutines on one main-thread supervisor scope. createRoom hands off to joinRoom, which goes
     * through enterRoom. A successful join stores tokens via rememberCredentials, connectMeeting
     * connects the media, and scheduleRenewal later reads and replaces that meetingAuthorization.
     * Diagnostics are recorded on user screen retries.
     */
    fun createRoom() {
        val token = hostToken
        if (token == null) {
            mutableState.update { it.copy(hostAuthorizationError = "请先激活开会授权") }
            return
        }
        // Repeated taps start only one request: the call is ignored while a create or
        // host-authorization step is running, or while the connection is anything but
        // disconnected.
        if (state.value.creating || state.value.hostAuthorizationBusy || state.value.connection != "disconnected") return
        mutableState.update {
            it.copy(
                creating = true,
                error = null,
            )
        }
        scope.launch {
            try {
                val serviceUrl = state.value.serviceUrl
                var deviceId = hostCredentials.deviceId
                val room = service.createRoom(serviceUrl, token, deviceId)
                // creating must be false before joinRoom runs, because enterRoom returns at once
                // while creating is set.
                mutableState.update {
                    it.copy(
                        roomCode = room,
                        createdRoomCode = room,
                        creating = false,
                    )
                }
                joinRoom()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a failed create.
                throw error
            } catch (error: Exception) {
                val tokenError = error as? TokenServiceException
                // Only a token error flagged invalidatesHost drops the host authorization; other
                // failures keep it and show the network message.
                if (tokenError?.invalidatesHost == true) clearHostAuthorization()
                mutableState.update {
                    it.copy(
                        creating = false,
                        error = if (tokenError != null) tokenError.message else "创建会议失败，请检查网络后重试",
                    )
                }
            }
        }
    }

    fun joinRoom() {
        enterRoom(null)
    }

    private fun enterRoom(resuming: RoomUiState?) {
        if (state.value.connection != "disconnected" || state.value.creating) return
        // Snapshot taken before the switch to connecting, so the rejoin marker comes from the
        // earlier state.
        val previous = resuming ?: mutableState.value
        mutableState.update {
            it.copy(
                connectionLost = false,
                connection = "connecting",
                error = null,
            )
        }
        // The job returns nothing; every outcome is written to mutableState.
        joinJob = scope.launch {
            try {
                val code = mutableState.value.roomCode.trim()
                // Exactly nine digits are required: 123456789 passes, while 12345678 or 12345678a
                // ends with the input error.
                if (!code.matches(Regex("^\\d{9}$"))) {
                    mutableState.update { it.copy(connection = "disconnected", error = "请输入 9 位会议号") }
                    return@launch
                }
                val serviceUrl = state.value.serviceUrl
                // A rejoin of the same meeting presents the meeting token it already holds.
                val meetingToken = meetingAuthorization?.takeIf { it.base == serviceUrl && it.code == code }?.token
                val credentials = service.join(serviceUrl, code, meetingToken)
                // Credentials are stored before connecting, so the renewal loop and diagnostics
                // see the new meeting.
                rememberCredentials(serviceUrl, code, credentials)
                connectMeeting(credentials, serviceUrl, code)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val invalid = (error as? TokenServiceException)?.invalidatesHost == true
                if (invalid) clearHostAuthorization()
                // A failed rejoin keeps the meeting view up as a lost connection.
                mutableState.update {
                    it.joinFailed(
                        previous.inMeeting,
                        when {
                            error is RoomNotFoundException -> "会议不存在，请检查会议号"
                            invalid -> (error as TokenServiceException).message.orEmpty()
                            else -> "进入会议失败，请重新激活后重试"
                        },
                    )
                }
            }
        }
    }

    /**
     * Connects the media of a join: the LiveKit room, or an ArtcMeeting where this process's ABI
     * allows it, falling back to LiveKit when ARTC fails. Then marks the meeting in state and
     * starts the call service, renewal, the provider watch and audio diagnostics.
     */
    private suspend fun connectMeeting(credentials: JoinResponse, base: String, code: String) {
        intentionalLeave = false
        when (credentials) {
            is JoinResponse.LiveKit -> room.connect(credentials.livekitUrl, credentials.token)
            is JoinResponse.Artc -> try {
                check(supportsArtc(processAbi())) { "ARTC is not available for this ABI" }
                check(ArtcMeeting.awaitPreviousRelease()) { "previous ARTC engine not released" }
                val meeting = ArtcMeeting(
                    application, base, credentials, scope,
                    onChanged = refreshArtcRef(),
                    onDisconnected = { disconnectedArtc("直播连接已断开，请检查服务器和网络", true) },
                    onShareStopped = { stopSharing() },
                    onMicrophoneFailed = { scope.launch { muteAfterMicrophoneFailure(microphoneJob, chatEpoch) } },
                    onAuthExpired = rejoinCurrentArtcRef(),
                    onMessage = receiveArtcRef(),
                )
                artc = meeting
                meeting.connect()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fallBackToLiveKit(base, code, error)
            } catch (error: LinkageError) {
                fallBackToLiveKit(base, code, error)
            }
        }
        val meeting = artc
        mutableState.update {
            it.copy(
                inMeeting = true,
                connection = if (meeting == null || meeting.ready) "connected" else "reconnecting",
                connectionLost = false,
                connectedAt = System.currentTimeMillis(),
                createdRoomCode = it.createdRoomCode.takeIf { created -> created == code }.orEmpty(),
                muted = true,
                microphonePublished = false,
            )
        }
        ContextCompat.startForegroundService(application, Intent(application, CallService::class.java))
        scheduleRenewal()
        if (meeting != null) watchProvider(base, code, meeting)
        startAudioDiagnostics()
        refreshParticipants()
    }

    private fun processAbi(): String? =
        (if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS).firstOrNull()

    private fun rememberCredentials(base: String, joinedRoom: String, credentials: JoinResponse) {
        // Each credential is replaced, or cleared to null if the response lacks its token, so
        // tokens from an earlier room do not linger.
        mediaCredentials = credentials.mediaToken?.let { MediaCredentials(base, it) }
        meetingAuthorization = credentials.sessionToken?.let { MeetingAuthorization(base, joinedRoom, it) }
        // runCatching swallows a failed save, so it never fails the join.
        credentials.diagnosticToken?.let { runCatching { diagnosticTokens.saveToken(it) } }
    }

    private fun scheduleRenewal() {
        // Cancelling first keeps at most one renewal loop running.
        renewalJob?.cancel()
        val initialAuthorization = meetingAuthorization ?: return
        // Renews the meeting token on a timer; when the ARTC channel authorization is pushed or due,
        // rejoins instead so the channel authorization is refreshed.
        renewalJob = scope.launch {
            var waitMs = RENEW_NORMAL_MS
            var joinFirst = false
            while (true) {
                val meeting = artc
                // With no ARTC meeting the loop just sleeps; with one, it waits up to waitMs for a
                // channel-auth push, and a timeout yields null, so only a received true sets
                // joinFirst.
                if (meeting == null) delay(waitMs)
                else if (withTimeoutOrNull(waitMs) { CallSessionScheduleRenewal(meeting)() } == true) joinFirst = true

                val authorization = meetingAuthorization ?: break
                // Stops once authorization is gone or belongs to another base or room.
                if (authorization.base != initialAuthorization.base || authorization.code != initialAuthorization.code) break
                val channelAuthStillDue = meeting != null &&
                    artc === meeting &&
                    channelAuthDue(meeting.authExpirySeconds, System.currentTimeMillis() / 1000)
                // Plain token renewal runs when no current meeting exists, or when neither a push
                // nor a due channel authorization asks for a rejoin.
                if (meeting == null || artc !== meeting || (!joinFirst && !channelAuthStillDue)) {
                    try {
                        val refreshed = service.renew(
                            authorization.base, authorization.code, authorization.token,
                        )
                        // Applied only if meetingAuthorization is still the object sent, so a
                        // value written meanwhile by a new join is not overwritten.
                        if (meetingAuthorization == authorization) {
                            meetingAuthorization = authorization.copy(token = refreshed.first)
                            mediaCredentials = MediaCredentials(authorization.base, refreshed.second)
                            artc?.updateChatToken(refreshed.first)
                        }
                        joinFirst = false
                        waitMs = RENEW_NORMAL_MS
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // A failure with joinFirst set retries after 5 s; otherwise after 60 s.
                        waitMs = if (joinFirst) RENEW_ARTC_AUTH_RETRY_MS else RENEW_RETRY_MS
                    }
                    continue
                }
                // Rejoin path: for example, a push at 10 s leads here; if the join fails,
                // joinFirst stays true and the next pass rejoins after 5 s.
                try {
                    val refreshed = service.join(authorization.base, authorization.code, authorization.token)
                    // Set before the meeting check so that if artc was replaced, the next pass
                    // still takes the rejoin path.
                    joinFirst = true
                    if (artc !== meeting) continue
                    when (refreshed) {
                        is JoinResponse.LiveKit -> meeting.downgrade.complete(Unit)
                        is JoinResponse.Artc -> {
                            // The new channel authorization goes to the meeting first, then the
                            // response's tokens replace the stored ones.
                            meeting.refreshChannelAuth(refreshed)
                            rememberCredentials(authorization.base, authorization.code, refreshed)
                        }
                    }
                    joinFirst = false
                    waitMs = RENEW_NORMAL_MS
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    joinFirst = true
                    waitMs = RENEW_ARTC_AUTH_RETRY_MS
                }
            }
        }
    }

    fun reconnectScreen(id: String) {
        val current = state.value
        // Only a retry for the screen now shown, with no local sharing, no share change in
        // progress and a live connection, leads to a rejoin.
        if (current.artcScreen?.id != id || current.sharing || current.shareChanging || current.connectionLost) return
        diagnostics.record("screen_receiver_rejoin", "reason" to "user_retry")
        rejoinCurrentArtc()
    }

    /*
     * Keeps one call session's UI state in a StateFlow and runs the meeting behind it, using a native
     * ARTC meeting when possible and a LiveKit room when ARTC fails. Rejoining stops the ARTC jobs,
     * the screen share and the meeting, then enters the room again with the state it had before. The
     * fallback path asks the token service for LiveKit credentials and connects the room. Microphone
     * taps go through the micChanging, micCancelling and micQueued flags, so each tap is queued,
     * reversed or dropped rather than stacked. Results apply only while chatEpoch still matches its
     * value when the request began.
     */
    /**
     * Tears down the current ARTC meeting and enters the room again with the
     * state it had before.
     */
    internal fun rejoinCurrentArtc() {
        // Only a live ARTC meeting can be rejoined, so nothing happens while LiveKit is in use.
        val staleArtc = artc ?: return
        // Taken before the fields are cleared below, so enterRoom gets the values from before the
        // rejoin.
        val resuming = state.value
        if (!resuming.inMeeting) return
        // Without credentials the meeting cannot be rejoined.
        val authorization = meetingAuthorization
        if (authorization == null) {
            disconnectedArtc("入会凭据已过期，请重新加入", true)
            return
        }
        // Jobs are cancelled before the meeting closes so none of them keep acting on the stale
        // ARTC instance.
        renewalJob?.cancel()
        providerJob?.cancel()
        microphoneJob?.cancel(); audioStatsJob?.cancel(); shareJob?.cancel()
        releaseScreenShare()
        // Cleared before close, so any check of artc during teardown already sees no ARTC meeting.
        artc = null
        staleArtc.close()
        mutableState.update {
            it.copy(
                reconnectNotice = "正在重新连接会议…",
                connection = "disconnected",
                participants = emptyList(),
                remoteScreen = null,
            )
        }
        enterRoom(resuming)
    }

    /// Closes the failed ARTC meeting and connects the LiveKit room instead.
    internal suspend fun fallBackToLiveKit(base: String, code: String, failure: Throwable): ArtcMeeting? {
        Log.w(TAG, "ARTC unavailable, using LiveKit: ${failure.javaClass.simpleName}")
        val failedArtc = artc
        // Cleared before close, so LiveKit mode holds even if closing throws.
        artc = null
        if (failedArtc != null) {
            try {
                failedArtc.close()
            } catch (e: Exception) {
                Log.w(TAG, "ARTC cleanup failed: ${e.javaClass.simpleName}")
            } catch (e: LinkageError) {
                Log.w(TAG, "ARTC library unavailable during cleanup")
            }
        }
        // Passes the current meeting token when there is one. The cast throws ClassCastException
        // unless the service answers with a LiveKit response.
        val livekitToken = service.join(
            base,
            code,
            meetingAuthorization?.token,
            true,
        ) as JoinResponse.LiveKit
        // Stored so a later rejoin has credentials for this meeting.
        rememberCredentials(base, code, livekitToken)
        room.connect(livekitToken.livekitUrl, livekitToken.token)
        // Always null, which matches artc being cleared above.
        return null
    }

    fun toggleMicrophone() {
        val state = state.value
        // An ARTC viewer can never change the microphone.
        if (!state.canToggleMicrophone || artc?.credentials?.viewer == true) return
        // A request that is already being cancelled is left to finish.
        if (state.micCancelling) return
        if (state.micChanging) {
            // Turn the microphone back off once the running request is done.
            if (state.muted) {
                // Captured so that, if the epoch changes while the coroutine waits, the join is
                // skipped.
                val request = chatEpoch
                val previous = microphoneJob
                mutableState.update {
                    it.copy(
                        micCancelling = true,
                    )
                }
                scope.launch {
                    try {
                        // Waits for the running request, so the mute runs after it instead of
                        // racing it.
                        if (request == chatEpoch) previous?.join()
                        changeMicrophone(false)
                    } finally {
                        if (request == chatEpoch &&
                            microphoneJob === coroutineContext[Job]) {
                            mutableState.update { it.copy(micCancelling = false) }
                        }
                    }
                }
            }
            return
        }
        // A second tap cancels the queued unmute.
        if (state.micQueued) {
            mutableState.update { it.copy(micQueued = false) }
            return
        }
        // Unmuting needs the RECORD_AUDIO permission.
        val denied = state.muted && !hasMicPermission()
        if (denied) {
            microphoneDenied()
            return
        }

        // While reconnecting, the unmute waits until the connection is back.
        if (state.muted && state.connection == "reconnecting") {
            mutableState.update {
                it.copy(
                    micQueued = true,
                    error = "网络恢复后开麦，点按钮可取消",
                )
            }
            return
        }
        // Here muted=true gives activate=true, which unmutes, and muted=false mutes.
        changeMicrophone(state.muted)
    }

    internal fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /// Runs a queued unmute once the connection is back, if the permission
    /// is still granted.
    internal fun resumePendingMic() {
        val current = state.value
        // Returns early while the connection is still "reconnecting", so this needs calling again
        // once it is "connected".
        if (!current.micQueued || current.connection != "connected") return
        mutableState.update { it.copy(micQueued = false) }
        if (hasMicPermission()) changeMicrophone(true) else microphoneDenied()
    }

    internal fun changeMicrophone(activate: Boolean) {
        val request = chatEpoch
        mutableState.update {
            it.copy(
                micChanging = true,
            )
        }
        // The new job replaces microphoneJob. Any earlier job is not cancelled here.
        microphoneJob = scope.launch {
            val provider = if (artc == null) "livekit" else "artc"
            diagnostics.record("mic_request", "provider" to provider, "active" to activate)
            try {
                try {
                    setMicrophone(activate)
                    // A result that arrives after the chat epoch changed is ignored.
                    if (request == chatEpoch) {
                        mutableState.update { it.copy(muted = !activate, microphonePublished = activate) }

                        diagnostics.record("mic_result", "provider" to provider, "active" to activate, "status" to "confirmed")
                        refreshParticipants()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    diagnostics.record("mic_result", "provider" to provider, "active" to activate, "status" to "failed", "reason" to error.javaClass.simpleName)
                    if (request == chatEpoch) {
                        showToast(
                            if (activate) "麦克风未开启，请检查权限后点解除静音重试"
                            else "麦克风静音失败，请重试",
                        )
                    }
                }
            } finally {
                // A mute always clears both flags. An unmute clears them only when no cancel is
                // pending, so while micCancelling is true the queued mute's own completion resets
                // the flags.
                if (request == chatEpoch && (!activate || !state.value.micCancelling)) {
                    mutableState.update {
                        it.copy(micChanging = false, micCancelling = false)
                    }
                }
            }
        }
    }

    /*
     * Runs one meeting and publishes its audio, participant and screen-share state as RoomUiState
     * through a StateFlow. Each operation goes to the ArtcMeeting when artc is set and to the LiveKit
     * Room otherwise. Both refresh paths follow the same steps: yield the local share if handoff says
     * so, keep the share already shown when it still exists, then write participants and the share
     * into mutableState. The audio diagnostics loop and the disconnect handler read the same state
     * fields to decide when to stop.
     */
    private suspend fun setMicrophone(enabled: Boolean) {
        // When artc is set, the LiveKit call is skipped entirely.
        artc?.let { it.microphone(enabled); return }
        // check throws IllegalStateException if LiveKit reports that the toggle failed.
        check(room.localParticipant.setMicrophoneEnabled(enabled))
    }

    internal fun startAudioDiagnostics() {
        // Cancelling the previous job first keeps a single sampling loop running when this is
        // called again.
        audioStatsJob?.cancel()
        audioDiagnostics.reset()
        audioStatsJob = scope.launch {
            // The condition is tested only after each 15 s delay, so one extra wait can pass after
            // the meeting ends.
            while (state.value.inMeeting && !state.value.connectionLost) {
                val meeting = artc
                if (meeting != null) {
                    meeting.sampleAudio()
                } else {
                    // Captured before the asynchronous stats requests so that callbacks arriving
                    // after chatEpoch changes are dropped.
                    val generation = chatEpoch
                    val currentOutput = room.audioSwitchHandler?.selectedAudioDevice?.javaClass?.simpleName
                    audioDiagnostics.output("livekit", currentOutput)
                    // Stats arriving after the meeting ended or switched to ARTC are ignored.
                    room.getPublisherRTCStats { if (state.value.inMeeting && generation == chatEpoch && artc == null) audioDiagnostics.webRtcStats(it, true) }
                    room.getSubscriberRTCStats { if (state.value.inMeeting && generation == chatEpoch && artc == null) audioDiagnostics.webRtcStats(it, false) }
                }
                delay(15_000L)
            }
        }
    }

    fun toggleSpeaker() {
        if (artc != null) {
            // Errors from ARTC become a toast, not a crash.
            runCatching { artc?.toggleSpeaker() }
                .onFailure { showToast("当前设备不支持此音频输出") }
            return
        }
        // Without an audio switch handler the toggle does nothing and shows no message.
        val handler = room.audioSwitchHandler ?: return
        val target = handler.availableAudioDevices
            .firstOrNull { if (state.value.speaker) it is AudioDevice.Earpiece else it is AudioDevice.Speakerphone }
        if (target == null) {
            mutableState.update { it.copy(message = "当前设备不支持此音频输出") }
            return
        }
        handler.selectDevice(target)
    }

    internal fun refreshParticipants() {
        if (artc != null) { refreshArtc(); return }
        val shares = room.remoteParticipants.values
            .flatMap { p -> p.trackPublications.values.filter { it.source == Track.Source.SCREEN_SHARE }.map { p to it } }
        // Uses SystemClock.elapsedRealtime, which is monotonic, so wall-clock changes do not
        // affect the handoff timing.
        if (state.value.sharing && handoff.shouldYield(
                room.localParticipant.identity?.value.orEmpty(),
                shares.associate { it.second.sid to (it.first.identity?.value.orEmpty()) }, SystemClock.elapsedRealtime()
            )
        ) {
            stopSharing()
            showToast("对方开始共享，你的共享已结束")
        }
        // The share already shown wins while it still exists; otherwise the last one is chosen.
        // With no shares, remoteShareSid becomes null.
        val selected = shares.firstOrNull { it.second.sid == remoteShareSid } ?: shares.lastOrNull()
        remoteShareSid = selected?.second?.sid
        mutableState.update { s ->
            s.copy(
                participants = (listOf(room.localParticipant) + room.remoteParticipants.values).map { p ->
                    MeetingParticipant(p.identity?.value ?: p.sid.value, p.displayName(), p == room.localParticipant, !p.isMicrophoneEnabled(), p.isSpeaking)
                },
                quality = room.localParticipant.connectionQuality,
                remoteScreen = selected?.second?.track as? VideoTrack,
                artcScreen = null,
                sharingIdentity = selected?.first?.displayName()
            )
        }
    }

    internal fun refreshArtc() {
        val meeting = artc ?: return
        val users = meeting.screenUsers
        // ARTC screen users serve as both key and identity, so the map pairs each one with itself.
        if (state.value.sharing && handoff.shouldYield(meeting.identity, users.associateWith { it }, SystemClock.elapsedRealtime())) {
            stopSharing()
            showToast("对方开始共享，你的共享已结束")
        }
        val visible = meeting.selectedScreen(remoteShareSid)
        remoteShareSid = visible
        mutableState.update { cur ->
            val connection = when {
                // Outside a meeting the connection label stays as it was.
                !cur.inMeeting -> cur.connection
                meeting.ready -> "connected"
                else -> "reconnecting"
            }
            // Chat readiness is tracked apart from the media connection.
            val chatReconnecting = cur.inMeeting && !meeting.chatReady
            cur.copy(
                connection = connection,
                reconnectNotice = when {
                    // A media reconnect takes priority over the chat notice.
                    connection == "reconnecting" -> "网络不稳定，正在重连…"
                    chatReconnecting -> "聊天连接中断，正在重连…"
                    else -> null
                },
                sharingIdentity = visible?.let { meeting.name(it) },
                participants = meeting.participants(cur.muted), speaker = meeting.speaker,
                quality = meeting.quality, remoteScreen = null, artcScreen = visible?.let { meeting.screen(it) }
            )
        }
        resumePendingMic()
    }

    internal fun disconnectedArtc(message: String, unexpected: Boolean = false) {
        diagnostics.record("artc_disconnected", "unexpected" to unexpected)
        // The event is logged even when ignored; repeated calls after leaving change nothing more.
        if (artc == null || !state.value.inMeeting) return
        // Read before leaveRoom() so the value from before teardown is used.
        val appForeground = state.value.appForeground
        // Keep the authorization across leaveRoom() after an unexpected drop.
        val preserved = meetingAuthorization
        leaveRoom()
        // Only unexpected drops restore the authorization; an expected disconnect keeps whatever
        // leaveRoom() left.
        if (unexpected) meetingAuthorization = preserved
        mutableState.update { it.copy(connectionLost = unexpected, error = message) }
        // The service notification is raised only when the app was in the background.
        if (!appForeground) CallService.notifyDisconnected(application)
    }

    /*
     * Watches an ARTC meeting from the main thread and moves the call onto the LiveKit room once the
     * provider reports "livekit" or the meeting's downgrade has completed. watchProvider loops while
     * artc still refers to the same meeting, checking solo time, polling the provider, then spending
     * the rest of a 5-second slot waiting for a downgrade. switchToLiveKit records sharing and microphone flags

     * before tearing down ARTC state, then rejoins and reconnects. Only the microphone is restored
     * automatically; sharing must be restarted by the user.
     */
    // Polls the room's provider roughly every 5 seconds while this ARTC meeting stays active.
    fun watchProvider(base: String, code: String, active: ArtcMeeting) {
        providerJob = scope.launch {
            // This is an identity check, so the loop ends on the next pass once artc is replaced
            // or set to null, as switchToLiveKit does.
            while (artc === active) {
                val started = SystemClock.elapsedRealtime()
                active.soloSince?.let { since ->
                    if (started - since >= 5 * 60 * 1000L) {
                        disconnectedArtc("会议只剩你一人超过 5 分钟，已自动退出"); return@launch
                    }
                }
                try {
                    // A completed downgrade skips the network call. A fetch that takes longer than
                    // 3 s yields null, which causes no switch.
                    val provider = if (active.downgrade.isCompleted) "livekit"
                    else withTimeoutOrNull(3_000) { fetchProvider(this@CallSession, base, code) }
                    if (provider == "livekit" && artc === active) {
                        switchToLiveKit(base, code, active)
                        return@launch
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: TokenServiceException) {
                    if (error.status == 404) { disconnectedArtc("会议已过期"); return@launch }
                } catch (_: Exception) {
                    // Other failures are retried on the next poll.
                }
                // If the poll took 1,200 ms, the downgrade watch gets 3,800 ms. A poll longer than 5,000 ms
                // gives 0, so the next pass starts at once.
                withTimeoutOrNull((5_000L - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0)) { watchProviderDowngrade(active) }
            }
        }
    }

    private suspend fun switchToLiveKit(base: String, code: String, active: ArtcMeeting) {
        // These are read before the state update below clears sharing.
        val resumeSharing = state.value.sharing || artcShareServiceStarted
        val resumeMicrophone = state.value.microphonePublished && !state.value.muted
        microphoneJob?.cancel()
        mutableState.update { it.copy(reconnectNotice = "正在切换线路…", connection = "reconnecting", sharing = false, error = null) }
        shareJob?.cancel()
        artc = null
        active.close()
        stopArtcShareService()
        try {
            // A join result of any other variant fails the cast, and the outer catch then leaves
            // the room.
            val next = service.join(base, code, meetingAuthorization?.token) as JoinResponse.LiveKit
            rememberCredentials(base, code, next)
            room.connect(next.livekitUrl, next.token)
            var microphoneRestored = false
            if (resumeMicrophone) {
                try {
                    setMicrophone(true)
                    microphoneRestored = true
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    showToast("已切换线路，请重新开启麦克风")
                }
            }
            // The microphone counts as published only if it was actually re-enabled. Otherwise the
            // user is shown as muted.
            mutableState.update { it.copy(muted = !microphoneRestored, microphonePublished = microphoneRestored) }
            mutableState.update { it.copy(reconnectNotice = null, connection = "connected") }
            if (resumeSharing) showToast("线路已切换，请重新点击“开始直播”继续共享屏幕")
            refreshParticipants()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            leaveRoom()
            mutableState.update { it.copy(error = "线路切换失败，请重新加入会议") }
        }
    }

    /*
     * Runs a call's screen share over either a LiveKit room or an ARTC meeting and publishes UI state
     * through a StateFlow. startSharing checks the guards, sets shareChanging, reads the display's
     * real pixel size, then hands off to startArtcSharing when an ArtcMeeting is set, or otherwise
     * sets LiveKit capture and publish defaults and launches a coroutine that creates, captures and
     * publishes a screencast track. On success both paths seed handoff with the sharers already
     * present and set sharing. On failure they call releaseScreenShare and store the error, and
     * shareChanging is always cleared in finally. stopSharing cancels shareJob and releases in a fresh
     * coroutine.
     */
    fun startSharing(data: Intent) {
        diagnostics.record("share_requested", "provider" to if (artc == null) "livekit" else "artc")
        // The request is still recorded above when it is rejected here. It returns silently when
        // not connected, while a change is in flight, when already sharing, or when the ARTC
        // credentials mark this user as a viewer.
        if (state.value.connection != "connected" || state.value.shareChanging || state.value.sharing || artc?.credentials?.viewer == true) return
        // A snapshot taken before shareChanging is set; disableSimulcast is read from it below.
        val state = state.value
        // Captured so that startArtcSharing can detect a line switch by comparing identity with
        // artc later.
        val currentArtc = artc
        mutableState.update {
            it.copy(
                shareChanging = true,
                error = null
            )
        }

        val metrics = DisplayMetrics()
        val windowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION") // Capture size follows the display's real pixel size.
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val (width, height) = screenShareSize(metrics.widthPixels, metrics.heightPixels)

        if (currentArtc != null) {
            startArtcSharing(currentArtc, data, width, height)
            return
        }

        // Simulcast layer of the given width, keeping the screen's aspect ratio.
        fun layer(size: Int, bitrate: Int, fps: Int) =
            CustomVideoPreset(VideoCaptureParameter(size, height * size / width, fps), VideoEncoding(bitrate, fps))

        room.setScreenShareTrackCaptureDefaults(
            LocalVideoTrackOptions(
                isScreencast = true,
                captureParams = VideoCaptureParameter(width, height, 24, false)
            )
        )
        // Layers keep the aspect ratio through integer division: a 1080x2400 screen gives 480x1066
        // at 350 kbps and 960x2133 at 500 kbps. Disabling simulcast leaves only the single 1.2
        // Mbps, 24 fps encoding.
        room.setScreenShareTrackPublishDefaults(
            VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(1_200_000, 24),
                simulcast = !state.disableSimulcast,
                videoCodec = "vp8",
                degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE,
                screenShareSimulcastLayers = if (state.disableSimulcast) emptyList() else listOf(
                    layer(480, 350_000, 24),
                    layer(960, 500_000, 20)
                )
            )
        )

        // The routine creates, captures and publishes the track and clears shareChanging.
        shareJob = scope.launch { startSharingRoutine(state, data) }
    }

    private fun startArtcSharing(active: ArtcMeeting, data: Intent, width: Int, height: Int) {
        shareJob = scope.launch {
            try {
                ArtcShareService.start(application)
                // Set right after the start, before the identity check, so the flag is already
                // true if that check throws.
                artcShareServiceStarted = true
                // The line may have changed while the service was starting.
                check(artc === active) { "线路已切换，请重新开始共享" }
                active.share(data, width, height)
                // elapsedRealtime is monotonic, so the handoff window does not depend on
                // wall-clock changes.
                handoff.start(active.screenUsers, SystemClock.elapsedRealtime())
                mutableState.update { it.copy(sharing = true) }
                refreshParticipants()
            } catch (cause: CancellationException) {
                releaseScreenShare()
                throw cause
            } catch (cause: Exception) {
                // Only the exception class name is recorded in diagnostics; the message goes to
                // the log and to the UI state.
                diagnostics.record("screen_share_failed", "kind" to cause.javaClass.simpleName)
                Log.w(TAG, "ARTC screen share failed: ${cause.javaClass.simpleName}: ${cause.message}")
                releaseScreenShare()
                val message = cause.message ?: "屏幕共享失败"
                mutableState.update {
                    it.copy(sharing = false, error = message)
                }
            } finally {
                mutableState.update { it.copy(shareChanging = false) }
            }
        }
    }

    private fun stopArtcShareService() {
        // Clearing the flag before stopping makes repeated calls return early.
        if (!artcShareServiceStarted) return
        artcShareServiceStarted = false
        ArtcShareService.stop(application)
    }

    internal suspend fun publishLiveKitScreen(track: LocalScreencastVideoTrack) {
        val published = room.localParticipant.publishVideoTrack(
            track,
            VideoTrackPublishOptions(null, room.screenShareTrackPublishDefaults, Track.Source.SCREEN_SHARE)
        )
        // A false result throws IllegalStateException, which the caller's Exception branch turns
        // into the error shown in state.
        check(published) { "屏幕共享发布失败" }
        // Screen shares that remote participants already had before ours was published.
        val existingSharerSids = room.remoteParticipants.values.flatMap { participant ->
            participant.trackPublications.values
                .filter { it.source == Track.Source.SCREEN_SHARE }
                .map { it.sid }
        }.toSet()
        // Duplicate SIDs collapse in the set. The set is empty when no remote participant is
        // sharing.
        handoff.start(existingSharerSids, SystemClock.elapsedRealtime())
        mutableState.update {
            // sharing reflects whether a screen-share publication actually exists, rather than
            // being set to true outright.
            it.copy(sharing = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) != null)
        }
    }

    fun stopSharing() {
        diagnostics.record("share_stop_requested")
        // The cancelled job also runs releaseScreenShare in its cancellation branch, separately
        // from the coroutine launched below.
        shareJob?.cancel()
        scope.launch {
            try {
                releaseScreenShare()
            } catch (cause: Exception) {
                mutableState.update {
                    it.copy(error = cause.message ?: "停止共享失败")
                }
            }
        }
    }

    /*
     * Holds everything one call owns: the LiveKit room, an optional ArtcMeeting, the screen-share
     * track and its frame repeater, several background jobs, and the meeting authorization. Changes
     * are pushed to the shared RoomUiState flow. Leaving tears these down in a fixed order: cancel
     * jobs, release the share, close the meeting, disconnect the room, stop CallService, then reset
     * the UI state.
     */
    internal data class MeetingAuthorization(
        val base: String,
        val code: String,
        val token: String,
    )

    internal data class MediaCredentials(
        val baseUrl: String,
        val token: String,
    )

    internal class ImageTooLarge : Exception()

    /**
     * The track is captured and its field nulled first, so a second call finds nothing to stop.
     * The finally block still stops the share service, stops and disposes the track, and clears
     * sharing, even when stopSharing or unpublishTrack throws.
     */
    internal fun releaseScreenShare() {
        val track = screenTrack
        screenTrack = null
        frameRepeater?.close()
        frameRepeater = null
        try {
            // A meeting handles its own share; otherwise the track is unpublished from the room directly.
            val meeting = artc
            if (meeting != null) {
                meeting.stopSharing()
            } else {
                track?.let {
                    // stopOnUnpublish is false because the track is stopped and disposed
                    // explicitly in the finally block below.
                    room.localParticipant.unpublishTrack(it, stopOnUnpublish = false)
                }
            }
        } finally {
            stopArtcShareService()
            // The nested try makes dispose run even if stop throws.
            try {
                track?.stop()
            } finally {
                track?.dispose()
            }
            mutableState.update {
                it.copy(
                    sharing = false,
                )
            }
        }
    }

    fun leaveRoom() {
        microphoneJob?.cancel()
        audioStatsJob?.cancel()
        intentionalLeave = true
        noticeJob?.cancel()
        clearChat()
        renewalJob?.cancel()
        meetingAuthorization = null
        joinJob?.cancel()
        providerJob?.cancel()
        shareJob?.cancel()
        // This must run before artc is closed and nulled, so an active meeting still ends its own
        // share through stopSharing.
        releaseScreenShare()
        artc?.close()
        artc = null
        room.disconnect()
        application.stopService(Intent(application, CallService::class.java))
        remoteShareSid = null
        // The reset also clears errors, the reply target and the participant list, so stale values
        // from this call are not shown afterwards.
        mutableState.update {
            it.copy(
                inMeeting = false,
                connection = "disconnected",
                connectionLost = false,
                microphonePublished = false,
                participants = emptyList(),
                remoteScreen = null,
                sharingIdentity = null,
                sharing = false,
                error = null,
            )
        }
    }

    fun adminLogin(key: String) {
        if (state.value.adminBusy) return
        mutableState.update { it.copy(adminBusy = true, adminError = null) }
        scope.launch { runAdminLogin(key) }
    }

    // Runs one admin call with the current token; AdminActionRunner reports its failure and
    // clears adminBusy.
    private fun adminAction(action: suspend (String) -> Unit) {
        val token = adminToken ?: return
        if (state.value.adminBusy) return
        mutableState.update { it.copy(adminBusy = true, adminError = null) }
        scope.launch { AdminActionRunner(action, token, this@CallSession).run() }
    }

    internal companion object {
        const val TAG = "TongpingCall"
        /**

         * Limit on encoded JPEG size: 3,145,728 bytes.
         */
        const val MAX_IMAGE_BYTES = 3 * 1024 * 1024
    }
}
