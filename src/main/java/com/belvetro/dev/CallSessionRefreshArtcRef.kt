/*
 * Exposes refreshArtc as a bound no-argument function of this session.
 */
package com.belvetro.dev

internal fun CallSession.refreshArtcRef(): () -> Unit = this::refreshArtc
