/*
 * Adapts callSession.adminDismissCode() into a () -> Unit that forwards each call.
 */
package com.belvetro.dev

// 管理面板：关闭 code 弹窗。
internal class AdminDismissCodeAction(private val callSession: CallSession) : () -> Unit {
    override fun invoke() = callSession.adminDismissCode()
}
