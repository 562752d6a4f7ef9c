/*
 * Saves the token through adminCredentials and returns false when adminCredentials is null or
 * saving throws.
 */
package com.belvetro.dev

internal class SaveAdminTokenAction(
    private val session: CallSession,
    private val token: String,
) {
    fun run(): Boolean =
        runCatching {
            checkNotNull(session.adminCredentials).saveToken(token)
        }.isSuccess
}
