/*
 * Starts capture from the intent and returns true whenever start returns without throwing.
 */
package com.belvetro.dev

import android.content.Intent

internal suspend fun shareStart(capture: ArtcScreenCapture, intent: Intent): Boolean {
    capture.start(intent)
    return true
}
