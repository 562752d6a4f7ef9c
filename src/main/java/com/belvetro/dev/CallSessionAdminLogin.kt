/*
 * Logs in with the key, saves the returned token off the main thread, marks the admin session
 * ready, then loads licenses with that token. Every outcome clears adminBusy in
 * finally, and ordinary failures set adminError rather than propagating.
 */
package com.belvetro.dev

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun CallSession.runAdminLogin(key: String) {
    try {
        val token = service.adminLogin(state.value.serviceUrl, key)
        // If the save fails, the token is still kept in memory, so the session works now but shows
        // a fixed warning.
        val persisted = withContext(Dispatchers.IO) { SaveAdminTokenAction(this@runAdminLogin, token).run() }
        adminToken = token
        mutableState.update {
            it.copy(
                adminLoggedIn = true,
                adminError = if (persisted) null else "\u65e0\u6cd5\u5728\u6b64\u8bbe\u5907\u4fdd\u5b58\u767b\u5f55\uff0c\u4e0b\u6b21\u542f\u52a8\u9700\u91cd\u65b0\u8f93\u5165\u5bc6\u7801\u3002",
            )
        }

        val licenses = service.adminLicenses(state.value.serviceUrl, token)
        mutableState.update {
            it.copy(
                adminLicenses = licenses,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a login failure.
        throw e
    } catch (e: Exception) {
        // Drop the stored admin session when the server rejects the token.
        if (e is TokenServiceException && e.status == 401) clearAdminSession()
        mutableState.update {
            it.copy(
                adminError = if (e is TokenServiceException) e.message else "\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5",
            )
        }
    } finally {
        // Runs on success, failure and cancellation alike.
        mutableState.update { it.copy(adminBusy = false) }
    }
}
