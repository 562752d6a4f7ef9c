/*
 * Presents a CallSession's reconnectScreen as a function of one string, and forwards each argument
 * unchanged to that session.
 */
package com.belvetro.dev

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReconnectScreenAction(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    CallSession::class.java,
    "reconnectScreen",
    "reconnectScreen(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * The receiver is typed Any?, so it is checked as a CallSession only here, at call time.
     */
    override fun invoke(p1: String) {
        (receiver as CallSession).reconnectScreen(p1)
    }
}
