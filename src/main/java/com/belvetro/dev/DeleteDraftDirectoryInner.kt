/*
 * Recursively deletes a draft's directory and returns whether every deletion succeeded.
 */
package com.belvetro.dev

import kotlin.io.deleteRecursively

internal fun deleteDraftDirectoryInner(draft: VideoDraft) = draft.directory.deleteRecursively()
