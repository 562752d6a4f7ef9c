/*
 * The host's credentials on this device: the host token, kept encrypted in the "host_credentials"
 * preferences, and a random device id made on first use and kept in plain preferences.
 */
package com.belvetro.dev

import android.app.Application
import android.content.Context
import java.util.UUID

class HostCredentialStore(application: Application) {
    private val preferences = application.getSharedPreferences("host_credentials", Context.MODE_PRIVATE)
    private val tokens = EncryptedTokenStore(preferences, "tongping_host_token_v1")

    val token: String? get() = readToken()
    val hasToken: Boolean get() = readToken() != null

    val deviceId: String by lazy {
        preferences.getString(DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID, it).apply() }
    }

    fun readToken(): String? = tokens.readToken()

    fun saveToken(token: String) = tokens.saveToken(token)

    fun clear() = tokens.clear()

    private companion object {
        const val DEVICE_ID = "device_id"
    }
}
