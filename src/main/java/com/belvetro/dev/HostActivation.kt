package com.belvetro.dev

/** The answer to a host activation: the host token and the license it activated. */
data class HostActivation(val token: String, val license: HostLicense)
