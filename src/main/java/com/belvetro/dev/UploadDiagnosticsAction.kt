/*
 * Exposes a CallSession's uploadDiagnostics as a no-argument function, recording arity zero and
 * the JVM signature for reflection.
 */
package com.belvetro.dev

import kotlin.jvm.internal.FunctionReferenceImpl

private class UploadDiagnosticsAction(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    CallSession::class.java,
    "uploadDiagnostics",
    "uploadDiagnostics()V",
    0
),
    Function0<Any?> {
    /**
     * Each invocation makes one upload call on the bound session.
     */
    override fun invoke() {
        (receiver as CallSession).uploadDiagnostics()
    }
}
