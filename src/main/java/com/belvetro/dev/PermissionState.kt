/*
 * Names two permission kinds, battery and notifications, visible only inside this file.
 */
package com.belvetro.dev

private enum class PermissionState { BATTERY, NOTIFICATIONS }
