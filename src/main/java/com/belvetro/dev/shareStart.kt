/*
 * Starts capture from the intent and returns true whenever start returns without throwing.
 */
package com.belvetro.dev

import android.content.Intent

private suspend fun shareStart(capture: ArtcScreenCapture, intent: Intent): Boolean {
    capture.start(intent)
    return true
}
