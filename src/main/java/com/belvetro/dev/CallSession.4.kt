/*
 * Keeps a call room's UI state in a StateFlow and sends queued chat videos. transmitVideo looks up
 * a draft by message id, prepares it, uploads the poster and then the video using the media
 * credentials, sends the payload as text under a fixed topic, and updates the chat message at each
 * stage. The draft fields prepared, posterKey and uploaded cache each finished step, so a retry of
 * the same id resumes instead of repeating work. videoJob is the parent of all send coroutines,
 * and chatGeneration is captured at launch and passed with each progress report.
 */
package com.belvetro.dev

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CallSession(
    private val application: Application,
    private val scope: CoroutineScope,
    private val service: TokenService,
) {
    /**
     * Null until credentials are set; transmitVideo does nothing while it is null.
     */
    private var mediaCredentials: MediaCredentials? = null
    private var chatGeneration = 0
    private val videoSendLock = Mutex()
    /**
     * Parent of every video send coroutine; as a SupervisorJob, one failed upload does not cancel
     * the others.
     */
    private var videoJob: CompletableJob = SupervisorJob()
    /**
     * Pending drafts keyed by chat message id; an entry stays after a generic failure so the same
     * id can be sent again, and is removed on success or rejection.
     */
    private val videoDrafts = mutableMapOf<String, VideoDraft>()
    /**
     * Ensures the sharing warning toast appears at most once per session.
     */
    private var warnedAboutVideoUpload = false
    private val mutableState = MutableStateFlow(RoomUiState())
    val state: StateFlow<RoomUiState> = mutableState.asStateFlow()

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
                                progress = if (draft.uploaded == null) 0 else 99,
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
                            scope.launch { mediaUploadProgress(generation, id, progress) }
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
                        it.copy(pending = false, video = ChatVideo(payload = payload, poster = prepared.poster))
                    }
                    withContext(Dispatchers.IO) {
                        releaseUploadedDraft(draft)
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
                    releaseRejectedDraft(draft)
                }
                videoDrafts.remove(id)
            } catch (error: Exception) {
                if (draft.prepared == null) {
                    withContext(Dispatchers.IO) {
                        releasePreparedDraft(draft)
                    }
                }
                // The draft stays in videoDrafts, so its cached steps survive for a retry.
                updateChatMessage(id) { it.copy(failed = true, pending = false) }
            }
        }
    }

}
