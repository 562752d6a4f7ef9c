/*
 * Runs admin license and room actions against TokenService and writes each result into a shared
 * MutableStateFlow of RoomUiState, which callers observe through the read-only state. Each action
 * reads the service URL from the current state, waits for the service call, then copies the
 * returned fields into the state.
 */
package com.belvetro.dev

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallSession(
    private val mutableState: MutableStateFlow<RoomUiState>,
    private val service: TokenService,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * the state updates on the main thread.
     */
    private val scope:CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val state:StateFlow<RoomUiState> = mutableState.asStateFlow()

    private var adminToken: String? = null

    fun adminCreateLicense(label: String, expiresAt: String) {
        adminAction { token ->
            val created = service.adminCreate(state.value.serviceUrl, token, label.trim(), expiresAt)
            mutableState.update { it.copy(adminLicenseToken = created) }
            // The list is fetched again after creation so that it includes the new license; if
            // creation throws, this fetch never runs.
            val licenses = service.adminLicenses(state.value.serviceUrl, token)
            mutableState.update { it.copy(adminLicenses = licenses) }
        }
    }

    fun adminDismissCode() {
        // Clearing the token removes the created code from the state.
        mutableState.update { it.copy(adminLicenseToken = null) }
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
        mutableState.update { it.copy(adminBusy = true, errorText = null) }
        scope.launch {
            try {
                val rooms = service.adminRooms(state.value.serviceUrl, token)
                mutableState.update {
                    it.copy(
                        adminBusy = false,
                        adminRooms = rooms,
                    )
                }
                // Runs only after the rooms are stored and adminBusy is false again.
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
                        errorText = if (error is TokenServiceException) error.message else "创建会议失败，请检查网络后重试",
                    )
                }
            }
        }
    }
}
