/*
 * Keeps this device's host authorization state and drives it through a token service. Activation
 * sends an entered code and the device id, then saves the returned token and keeps a copy in
 * memory. Refresh re-checks the license with that copy, and clearing wipes both copies. All work
 * runs in one main-thread scope. Every change goes out through a single state flow whose busy flag
 * stops requests from overlapping.
 */
package com.belvetro.dev

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallSession(
    private val hostCredentials: HostCredentialStore,
    internal val service: TokenService,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main.immediate runs
     * launched code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(RoomUiState(hostAuthorized = hostCredentials.hasToken))
    val state: StateFlow<RoomUiState> = mutableState

    /**
     * In-memory copy of the saved token. Refresh reads only this copy, so activation and clearing
     * update it together with the store.
     */
    private var hostToken: String? = hostCredentials.token


    /** 使用管理员提供的授权码激活本机的 Host credential。 */
    fun activateHost(code: String) {
        // Also refuses while a room is being created, not only while an authorization call is
        // pending.
        if (mutableState.value.hostAuthorizationBusy || mutableState.value.creating) return
        if (code.isBlank()) {
            mutableState.update { it.copy(error = "请输入管理员提供的授权码") }
            return
        }
        mutableState.update { it.copy(hostAuthorizationBusy = true, error = null) }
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
                    it.copy(hostAuthorized = true, licenseInfo = activation.license)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(
                    error = if (error is TokenServiceException) error.message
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
        mutableState.update { it.copy(hostAuthorizationBusy = true, error = null) }
        scope.launch {
            try {
                val license = service.license(
                    mutableState.value.serviceUrl,
                    token,
                    hostCredentials.deviceId,
                )
                mutableState.update {
                    it.copy(hostAuthorized = true, licenseInfo = license)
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
                    error = if (error is TokenServiceException) error.message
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
        mutableState.update { it.copy(hostAuthorized = false, licenseInfo = null, error = null) }
    }

}
