/*
 * Returns the current diagnostics snapshot as a byte array.
 */
package com.belvetro.dev

private suspend fun CallSession.diagnosticsBytes(): ByteArray = diagnostics.snapshot()
