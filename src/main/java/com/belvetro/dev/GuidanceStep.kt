/*
 * One step of the call stability guide: a stable key for its stored flags, the texts shown, the
 * settings screens to try in order, the permission whose live status it shows (if any), and
 * whether it is the recent-task lock step.
 */
package com.belvetro.dev

import android.content.Intent

internal data class GuidanceStep(
    val key: String,
    val title: String,
    val reason: String,
    val manualPath: String,
    val candidates: List<Intent> = emptyList(),
    val permission: PermissionState? = null,
    val recentTask: Boolean = false,
)
