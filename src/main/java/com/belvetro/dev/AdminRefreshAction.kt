/*
 * Adapts callSession.adminRefresh() into a () -> Unit that forwards each call.
 */
package com.belvetro.dev

// 管理面板：刷新。
internal class AdminRefreshAction(private val callSession: CallSession) : () -> Unit {
    override fun invoke() = callSession.adminRefresh()
}
