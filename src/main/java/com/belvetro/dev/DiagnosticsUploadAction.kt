/*
 * Turns a bound CallSession into a no-argument function; invoking it runs uploadDiagnostics on
 * that session.
 */
package com.belvetro.dev

import kotlin.jvm.internal.FunctionReferenceImpl

private class DiagnosticsUploadAction(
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
     * The constructor accepts any receiver, so a wrong type fails here and not at construction.
     */
    override fun invoke() {
        (receiver as CallSession).uploadDiagnostics()
    }
}
