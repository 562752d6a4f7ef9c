/*
 * Copies a rectangular area of a packed screen buffer, four bytes per pixel, into a byte array of
 * width × height pixels, either by a direct copy or by nearest-neighbour sampling.
 */
package com.belvetro.dev

import java.nio.ByteBuffer

/**
 * Describes the portion of a captured screen buffer occupied by shared video.
 *
 * When the source size matches the output size to within one pixel, rows are
 * copied contiguously. Otherwise each output pixel is sampled from the source
 * with nearest-neighbour scaling.
 */
data class ScreenContentRegion(
    val left: Int,
    val top: Int,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val width: Int,
    val height: Int,
) {
    fun copyPixels(input: ByteBuffer, rowStride: Int, output: ByteArray) {
        // Byte offset of the region's top-left pixel: the buffer's position plus whole rows, then
        // four bytes per column. For example, position 0, top 2, left 3 and rowStride 400 give
        // 812.
        val first = input.position() + top * rowStride + left * Int.SIZE_BYTES
        // Only a source that is equal to the output or one pixel larger takes the copy path. A
        // smaller source goes to scaling.
        if (sourceWidth - width in 0..1 && sourceHeight - height in 0..1) {
            input.position(first)
            copyScreenRgba(input, rowStride, width * Int.SIZE_BYTES, height, output)
            return
        }

        // The output uses the input's byte order, so each sampled int is written back with the
        // same byte layout. Absolute getInt leaves the input position unchanged.
        val out = ByteBuffer.wrap(output).order(input.order())
        for (y in 0 until height) {
            // The multiply happens before the divide. For example, with sourceHeight 1080 and
            // height 540, y = 3 reads source row 3 * 1080 / 540 = 6.
            val inputRow = first + y * sourceHeight / height * rowStride
            for (x in 0 until width) {
                val inputX = x * sourceWidth / width
                out.putInt(input.getInt(inputRow + inputX * Int.SIZE_BYTES))
            }
        }
    }
}
