package com.belvetro.dev

import java.io.IOException

/** Error reported by the token service, with its HTTP status and error code. */
class TokenServiceException(
    val status: Int,
    val code: String,
    message: String,
) : IOException(message) {
    /** True for error codes that mean the host's credentials are no longer valid. */
    val invalidatesHost: Boolean
        get() = code in setOf(
            "HOST_AUTH_REQUIRED",
            "HOST_AUTH_INVALID",
            "HOST_LICENSE_REVOKED",
            "HOST_LICENSE_EXPIRED",
            "DEVICE_MISMATCH",
        )
}
