/*
 * Fetches a provider for a call.
 */
package com.belvetro.dev

/**
 * The meeting token is passed when authorization is set, and null is passed otherwise.
 */
internal suspend fun fetchProvider(session: CallSession, base: String, code: String): String =
    session.service.provider(base, code, session.meetingAuthorization?.token)
