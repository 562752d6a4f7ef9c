package com.belvetro.dev

/** 主持人持有的授权：id、显示名称 label 与可选的到期时间。 */
data class HostLicense(val id: String, val label: String, val expiresAt: String?)
