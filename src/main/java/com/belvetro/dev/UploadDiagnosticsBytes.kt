/*
 * Returns the current diagnostics snapshot as a byte array.
 */
package com.belvetro.dev

internal suspend fun CallSession.diagnosticsBytes(): ByteArray = diagnostics.snapshot()
