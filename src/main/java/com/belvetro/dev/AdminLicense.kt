/*
 * Immutable license record with value equality; expiresAt may be null.
 */
package com.belvetro.dev

data class AdminLicense(
    val id: String,
    val label: String,
    val status: String,
    val expiresAt: String?,
)
