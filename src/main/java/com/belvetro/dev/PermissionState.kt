/*
 * Names two permission kinds, battery and notifications, that a guidance step can track.
 */
package com.belvetro.dev

internal enum class PermissionState { BATTERY, NOTIFICATIONS }
