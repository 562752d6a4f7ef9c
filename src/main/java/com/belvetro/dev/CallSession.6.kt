/*
 * Holds the state of one call and exposes it as a read-only StateFlow. Setters and actions change
 * that state only through mutableState.update. Outgoing chat goes through transmit, which picks a
 * route for each message: text goes through sendText, and images go as Base64 over the ARTC
 * channel when artc is set, otherwise as a LiveKit byte stream. Incoming ARTC payloads are handed
 * to receiveArtcMessage under videoJob. The lateinit fields must be assigned before any method
 * here runs, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.belvetro.dev

import android.app.Application
import android.content.Intent
import android.util.Base64
import androidx.core.content.ContextCompat
import io.livekit.android.room.Room
import io.livekit.android.room.datastream.StreamBytesOptions
import io.livekit.android.room.datastream.StreamTextOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallSession {
    internal lateinit var application: Application
    private lateinit var scope: CoroutineScope
    private lateinit var service: TokenService
    lateinit var room: Room
        private set
    private lateinit var videoJob: CompletableJob
    private var artc: ArtcMeeting? = null
    private var chatGeneration = 0
    private var adminToken: String? = null
    private var adminCredentials: EncryptedTokenStore? = null

    internal lateinit var diagnostics: DiagnosticLog

    private lateinit var mutableState: MutableStateFlow<RoomUiState>
    val state: StateFlow<RoomUiState> get() = mutableState

    private fun transmit(message: ChatMessage) {
        // The generation is captured before launching so that a result arriving after
        // chatGeneration changes leaves the current message list alone. For example, a captured 3
        // against a current 4 skips the update.
        val generation = chatGeneration
        scope.launch {
            val failed = try {
                // artc is read once into a local so the null check and the send use the same
                // instance across the suspend.
                val arbitration = artc
                if (message.image == null) {
                    sendText(message.id, "lk.chat", message.text)
                } else if (arbitration != null) {
                    arbitration.send(message.id, "lk.chat.image", Base64.encodeToString(message.image.bytes, Base64.NO_WRAP))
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

    private fun localName() = artc?.credentials?.name ?: room.localParticipant.displayName()

    // Uses the ARTC channel while a meeting is active, otherwise a LiveKit text stream.
    private suspend fun sendText(id: String, topic: String, payload: String) {
        val arbitration = artc
        if (arbitration != null) arbitration.send(id, topic, payload)
        else room.localParticipant.sendText(payload, StreamTextOptions(topic = topic)).getOrThrow()
    }

    private fun receiveArtc(topic: String, payload: String, sender: String) {
        // With no active meeting the payload is dropped, and handling runs under videoJob so
        // cancelling that job also cancels it.
        val arbitration = artc ?: return
        scope.launch(videoJob) { receiveArtcMessage(topic, sender, payload, this@CallSession, arbitration) }
    }

    fun setServiceUrl(value: String) = mutableState.update { it.copy(serviceUrl = value) }
    fun setDisableSimulcast(value: Boolean) = mutableState.update { it.copy(disableSimulcast = value) }
    fun setDisableFrameRepeat(value: Boolean) = mutableState.update { it.copy(disableFrameRepeat = value) }
    fun screenCaptureDenied() = mutableState.update { it.copy(error = "未同意共享屏幕，无法开始") }
    fun setRoomCode(value: String) = mutableState.update { it.copy(roomCode = value, roomCodeError = null) }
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
    fun clearMessage() = mutableState.update { it.copy(error = null) }

    private fun clearAdminSession() {
        // Drops the in-memory token, the stored credentials if any, and the admin view together,
        // so no licenses stay visible after sign-out.
        adminToken = null
        adminCredentials?.clear()
        mutableState.update { it.copy(adminAuthenticated = false, licenses = emptyList(), selectedLicense = null) }
    }

    /**
     * adminAction supplies the token, and the fetched list replaces licenses wholesale.
     */
    fun adminRefresh() = adminAction { token ->
        val list = service.adminLicenses(state.value.serviceUrl, token)
        mutableState.update { it.copy(licenses = list) }
    }

}
