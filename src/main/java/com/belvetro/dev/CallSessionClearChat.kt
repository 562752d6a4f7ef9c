/*
 * Waits for the previous job to finish, then deletes each directory tree.
 */
package com.belvetro.dev

import java.io.File
import kotlinx.coroutines.CompletableJob

internal suspend fun clearChatDirectories(previousJob: CompletableJob, directories: List<File>) {
    previousJob.join()
    directories.forEach { it.deleteRecursively() }
}
