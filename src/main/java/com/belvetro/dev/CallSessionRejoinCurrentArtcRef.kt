/*
 * Exposes rejoinCurrentArtc as a bound no-argument function of this session.
 */
package com.belvetro.dev

internal fun CallSession.rejoinCurrentArtcRef(): () -> Unit = this::rejoinCurrentArtc
