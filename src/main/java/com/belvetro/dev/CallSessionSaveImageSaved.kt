/*
 * Saves the bitmap to the device gallery and returns the helper's Boolean result.
 */
package com.belvetro.dev

import android.graphics.Bitmap

internal class CallSessionSaveImageSaved(private val session: CallSession, private val bitmap: Bitmap) {
  suspend operator fun invoke(): Boolean = saveImageToGallery(session.application, bitmap)
}
