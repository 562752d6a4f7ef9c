/*
 * Binds a CallSession into a no-argument function that calls its leaveRoom method when invoked.
 */
package com.belvetro.dev

import kotlin.jvm.internal.FunctionReferenceImpl

private class LeaveRoomAction(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    CallSession::class.java,
    "leaveRoom",
    "leaveRoom()V",
    0
),
    Function0<Any?> {
    /**
     * The cast assumes that the bound receiver is a CallSession.
     */
    override fun invoke() {
        (receiver as CallSession).leaveRoom()
    }
}
