/*
 * Keeps remote screen ids in first-seen order, plus an expiry job for each id that has gone
 * briefly missing. hold starts a grace period, available ends it, and selected picks which screen
 * to show.
 */
package com.belvetro.dev

import kotlinx.coroutines.Job

/** 生命周期四态的纯状态机：可见、短暂缺失、不可见、恢复可见。 */
class RemoteScreenPublications {
    private val screens = linkedSetOf<String>()
    private val missing = linkedMapOf<String, Job>()
    val visible: Set<String> get() = screens
    fun isMissing(id: String) = id in missing

    /**
     * A new expiry job is created only for a known id that is not already held; otherwise
     * scheduleExpiry is never called.
     */
    fun hold(id: String, scheduleExpiry: () -> Job): Boolean {
        if (id !in screens || id in missing) return false
        missing[id] = scheduleExpiry()
        return true
    }

    fun available(id: String): Boolean {
        screens += id
        // Returns true only when a pending expiry was cancelled, meaning the screen came back
        // within its grace period.
        return missing.remove(id)?.also { it.cancel() } != null
    }

    fun selected(preferred: String?): String? {
        preferred?.takeIf { it in screens && it !in missing }?.let { return it }
        screens.lastOrNull { it !in missing }?.let { return it }
        // If every screen is missing, a held screen is still returned, so the result is null only
        // when there are no screens.
        return preferred?.takeIf { it in screens } ?: screens.lastOrNull()
    }

    fun remove(id: String) {
        missing.remove(id)?.cancel()
        screens -= id
    }

    fun clear() {
        missing.values.forEach { it.cancel() }
        missing.clear()
        screens.clear()
    }
}
