/*
 * Exposes receiveArtc as a bound three-string function of this session.
 */
package com.belvetro.dev

internal fun CallSession.receiveArtcRef(): (String, String, String) -> Unit = this::receiveArtc
