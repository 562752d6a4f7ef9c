/*
 * Runs an admin action with a token. A failure becomes an error message in session state, and
 * adminBusy is always cleared.
 */
package com.belvetro.dev

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class AdminActionRunner(
    private val action: suspend (String) -> Unit,
    private val token: String,
    private val session: CallSession,
) {
    suspend fun run() {
        try {
            action(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 from the token service drops the stored admin session.
            if (e is TokenServiceException && e.status == 401) {
                session.clearAdminSession()
            }
            session.mutableState.update {
                it.copy(
                    adminError = if (e is TokenServiceException) e.message else "操作失败，请检查网络后重试",
                )
            }
        } finally {
            session.mutableState.update { it.copy(adminBusy = false) }
        }
    }
}
