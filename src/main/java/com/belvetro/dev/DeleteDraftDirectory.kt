/*
 * Recursively deletes a draft's directory and returns whether every deletion succeeded.
 */
package com.belvetro.dev

import kotlin.io.deleteRecursively

private fun deleteDraftDirectory(draft: VideoDraft) = draft.directory.deleteRecursively()
