/*
 * Decides whether a local screen share should give way to a remote share that started later.
 * Publishers already active at start are ignored until they disappear.
 */
package com.belvetro.dev

/** Decides whether a local screen share should yield to remote shares that appeared after it started. */
internal class ScreenShareHandoff {
    private var startedAt = 0L
    private var previous = setOf<String>()

    fun start(active: Set<String>, now: Long) {
        previous = active.toSet()
        startedAt = now
    }

    /** @param publishers identity -> user of active remote shares. */
    fun shouldYield(localUser: String, publishers: Map<String, String>, now: Long): Boolean {
        // Publishers already active at start are ignored while they stay active.
        previous = previous.intersect(publishers.keys)
        // A publisher that leaves and returns is no longer in previous, so it counts as new.
        if (publishers.isEmpty()) return false

        // A new publisher wins once 2 s have passed since start. Before then it wins only if the
        // local user sorts before its user; for example, "alice" yields to "bob".
        return publishers.any { (identity, name) ->
            identity !in previous &&
                (now - startedAt >= 2_000L || localUser < name)
        }
    }
}
