package com.belvetro.dev

import kotlin.math.max

/**
 * Shrinks video dimensions so the longest side fits the edge, keeping the aspect ratio and
 * aligning each side.
 */
internal data class VideoInfo(val durationMs: Long, val width: Int, val height: Int) {
    fun fitWithin(edge: Int, alignment: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= edge) return width to height
        // Long arithmetic avoids overflow. Each side rounds down to a multiple of alignment, with
        // a minimum of one alignment. For example, 1920×1080 with edge 1280 and alignment 16 gives
        // 1280×720.
        fun fit(side: Int) = (side.toLong() * edge / longest / alignment * alignment)
            .toInt().coerceAtLeast(alignment)
        return fit(width) to fit(height)
    }
}
