/*
 * Wraps a CallSession as a one-argument function that forwards a string to its setRoomCode method,
 * keeping the reference's name and signature.
 */
package com.belvetro.dev

import kotlin.jvm.internal.FunctionReferenceImpl

private class RoomCodeSetter(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    CallSession::class.java,
    "setRoomCode",
    "setRoomCode(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * A receiver that is not a CallSession fails on this cast only when the function is invoked.
     */
    override fun invoke(p1: String) {
        (receiver as CallSession).setRoomCode(p1)
    }
}
