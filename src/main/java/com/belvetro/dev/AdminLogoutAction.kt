/*
 * Adapts callSession.adminLogout() into a () -> Unit that forwards each call.
 */
package com.belvetro.dev

// 管理面板：登出。
internal class AdminLogoutAction(private val callSession: CallSession) : () -> Unit {
    override fun invoke() = callSession.adminLogout()
}
