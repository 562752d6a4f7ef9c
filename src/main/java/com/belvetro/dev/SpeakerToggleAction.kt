/*
 * Wraps a CallSession so that invoking this no-argument function calls toggleSpeaker on it.
 */
package com.belvetro.dev

import kotlin.jvm.internal.FunctionReferenceImpl

private class SpeakerToggleAction(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    CallSession::class.java,
    "toggleSpeaker",
    "toggleSpeaker()V",
    0
),
    Function0<Any?> {
    /**
     * No state is kept here, and every invocation makes exactly one call to the session.
     */
    override fun invoke() {
        (receiver as CallSession).toggleSpeaker()
    }
}
