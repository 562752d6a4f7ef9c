/*
 * Adapts a CallSession into a one-argument function that takes a ViewQuality and passes it to
 * setViewQuality, so callers can hold the setter without the session type.
 */
package com.belvetro.dev

import kotlin.jvm.internal.FunctionReferenceImpl

private class ViewQualitySetter(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    CallSession::class.java,
    "setViewQuality",
    "setViewQuality(Lcom/belvetro/dev/ViewQuality;)V",
    0
),
    Function1<ViewQuality, Any?> {
    /**
     * The arity of 1 given to the constructor matches this single parameter.
     */
    override fun invoke(p1: ViewQuality) {
        (receiver as CallSession).setViewQuality(p1)
    }
}
