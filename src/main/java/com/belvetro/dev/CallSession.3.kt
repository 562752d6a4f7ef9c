/*
 * Handles per-call chat and diagnostic actions, all of which update one shared RoomUiState flow. A
 * diagnostic upload runs on the given scope. clearChat bumps the generation counter, swaps in a
 * fresh video job and deletes cached drafts. sendVideo adds a pending message and a
 * cache-directory draft keyed by the message id, then hands off to transmitVideo.
 */
package com.belvetro.dev

import android.app.Application
import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CallSession(
    internal val application: Application,
    internal val scope: CoroutineScope,
    internal val service: TokenService,
    internal val diagnostics: DiagnosticLog,
    private val diagnosticTokens: EncryptedTokenStore,
    internal val mutableState: MutableStateFlow<RoomUiState>,
    private val state: StateFlow<RoomUiState>,
    private val videoDrafts: MutableMap<String, VideoDraft>,
) {
    // Bumped on every chat reset so that video picks made for an earlier chat are ignored.
    internal var chatGeneration = 0
    private var diagnosticUploading = false
    internal var mediaCredentials: MediaCredentials? = null
    private var warnedAboutVideoUpload = false
    /**
     * This job is a child of the scope's job, so cancelling it stops only video work, and one
     * failed video coroutine does not cancel the others.
     */
    private var videoJob: CompletableJob = SupervisorJob(scope.coroutineContext[Job])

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
                val bytes = withContext(Dispatchers.IO) { diagnosticBundleBytes(application, diagnostics) }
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
    fun setChatExpanded(value: Boolean) = mutableState.update { it.copy(chatOpen = value, unread = if (value) 0 else it.unread) }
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
        mutableState.update { it.copy(messages = emptyList(), draft = "", unread = 0, chatOpen = false) }
    }
    fun sendVideo(uri: Uri, generation: Int) {
        // Picks made for an earlier chat, or while not connected, are dropped.
        if (generation != chatGeneration || state.value.connection != "connected") return
        if (mediaCredentials == null) {
            showToast("当前会议不支持发送视频")
            return
        }
        val message = ChatMessage(senderName = localName(), sent = true, text = "", pending = true, video = ChatVideo())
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
}
