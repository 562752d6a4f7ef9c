/*
 * Bundles a video file with its duration in milliseconds, its dimensions, its size and an optional
 * poster file and bitmap.
 */
package com.belvetro.dev

import android.graphics.Bitmap

import java.io.File

data class PreparedVideo(
    val file: File,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val size: Long,
    val posterFile: File?,
    val poster: Bitmap?,
)
