/*
 * Tests the screen share and video receiving rules on plain objects, with explicit millisecond
 * times. It covers who yields when two people share, the size and centred region of shared frames,
 * pixel copying from padded surfaces, and when a receiver counts pictures, restarts or repairs its
 * canvas.
 */
package com.belvetro.dev

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaRulesTest {
    @Test fun handoffIgnoresEarlierPublishersThenYieldsAfterTwoSecondsOrByName() {
        val handoff = ScreenShareHandoff()
        // Publishers listed at start(), here "old", never make the local user yield while they
        // stay.
        handoff.start(setOf("old"), 10_000)
        assertFalse(handoff.shouldYield("b", mapOf("old" to "a"), 20_000))
        // A later publisher sorting before the local user wins only once 2 s have passed.
        assertFalse(handoff.shouldYield("b", mapOf("old" to "a", "new" to "a"), 11_999))
        assertTrue(handoff.shouldYield("b", mapOf("old" to "a", "new" to "a"), 12_000))
        // A later publisher whose name sorts after the local name wins at once; 10,001 is just
        // past the start.
        assertTrue(handoff.shouldYield("a", mapOf("new" to "b"), 10_001))
        // An earlier publisher that left and came back counts as new.
        handoff.start(setOf("old"), 10_000)
        // The empty map records that "old" has left.
        assertFalse(handoff.shouldYield("b", emptyMap(), 20_000))
        assertTrue(handoff.shouldYield("b", mapOf("old" to "a"), 20_000))
    }

    @Test fun screenShareSizeIsLongSideFirstAndNeverEnlarged() {
        // 1440×2560 is turned long side first to 2560×1440, then halved to 1280×720. 1000×800
        // already fits and is kept.
        assertEquals(1280 to 720, screenShareSize(1440, 2560))
        assertEquals(1000 to 800, screenShareSize(1000, 800))
    }

    @Test fun contentRegionIsCentredWithEvenOutputSize() {
        // The fields read as x, y, width, height, output width and output height. In the first
        // case 576 = 1280×1080/2400, centred at (1280−576)/2 = 352. In the second, 721 sits at 279
        // and the output drops to an even 720.
        assertEquals(ScreenContentRegion(352, 0, 576, 1280, 576, 1280), screenContentRegion(1280, 1080, 2400))
        assertEquals(ScreenContentRegion(279, 0, 721, 1280, 720, 1280), screenContentRegion(1280, 721, 1280))
    }

    /** A 4x3 surface of pixels valued 10*y+x, rows padded to [stride] bytes, read from position 8. */
    private fun surface(stride: Int) = ByteBuffer.allocate(8 + stride * 3).order(ByteOrder.LITTLE_ENDIAN).also { buffer ->
        for (y in 0 until 3) for (x in 0 until 4) buffer.putInt(8 + y * stride + x * 4, 10 * y + x)
        // copyPixels reads from the buffer's position, past the 8 leading bytes.
        buffer.position(8)
    }

    private fun ints(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().let { b -> IntArray(b.remaining()) { b.get(it) } }

    @Test fun copyPixelsSkipsRowPaddingAndScalesByNearestPixel() {
        val copied = ByteArray(2 * 2 * 4)
        // A stride of 24 holds four 4-byte pixels plus 8 bytes of padding per row. The 2×2 block
        // at (1,1) is 11, 12, 21 and 22.
        ScreenContentRegion(1, 1, 2, 2, 2, 2).copyPixels(surface(24), 24, copied)
        assertArrayEquals(intArrayOf(11, 12, 21, 22), ints(copied))
        val scaled = ByteArray(2 * 1 * 4)
        // A 4×2 source shrunk to 2×1 picks source x 0 and 2 of row 1, giving 10 and 12.
        ScreenContentRegion(0, 1, 4, 2, 2, 1).copyPixels(surface(16), 16, scaled)
        assertArrayEquals(intArrayOf(10, 12), ints(scaled))
    }

    @Test fun receiverCountsPicturesOnlyFromDecodedVideoOnABoundView() {
        val receiver = ScreenReceiver<String>()
        // Decoding before a view is bound is not counted.
        receiver.videoDecoded()
        assertFalse(receiver.pictureDrawn())
        receiver.bind("view")
        assertFalse(receiver.pictureDrawn())
        receiver.videoDecoded()
        assertTrue(receiver.pictureDrawn())
        // Each drawn picture is reported only once.
        assertFalse(receiver.pictureDrawn())
        // After a picture has been drawn, there is no restart, even at 100,000 ms.
        assertFalse(receiver.canRestartWithoutPicture(100_000, 0, false))
    }

    @Test fun receiverRestartsAfterThirtySecondsOrTenAfterARestore() {
        val receiver = ScreenReceiver<String>()
        assertFalse(receiver.canRestartWithoutPicture(29_999, 0, false))
        assertTrue(receiver.canRestartWithoutPicture(30_000, 0, false))
        // With the third argument true, 30,000 ms is not enough to restart.
        assertFalse(receiver.canRestartWithoutPicture(30_000, 0, true))
        receiver.subscriptionLost()
        receiver.subscriptionRestored(25_000)
        receiver.subscriptionRestored(30_000)
        // The wait runs 10 s from the first restore after the loss, at 25,000 ms. The second
        // restore does not move it.
        assertFalse(receiver.canRestartWithoutPicture(34_999, 0, false))
        assertTrue(receiver.canRestartWithoutPicture(35_000, 0, false))
    }

    @Test fun receiverRepairsAfterTwoMissesAtMostEveryFifteenSeconds() {
        val receiver = ScreenReceiver<String>()
        receiver.bind("view")
        assertTrue(receiver.needsCanvasRepair(bindFailed = true))
        assertFalse(receiver.decodedWithoutPresentation(5))
        assertFalse(receiver.decodedWithoutPresentation(0))
        assertFalse(receiver.decodedWithoutPresentation(5))
        assertFalse(receiver.needsCanvasRepair(bindFailed = false))
        // Only the calls 5, 5 with no 0 between them make two consecutive misses; the 0 broke the
        // earlier run.
        assertTrue(receiver.decodedWithoutPresentation(5))
        assertTrue(receiver.needsCanvasRepair(bindFailed = false))
        assertTrue(receiver.canRepair(0))
        receiver.repair(1_000)
        assertEquals(1, receiver.version)
        assertFalse(receiver.needsCanvasRepair(bindFailed = false))
        // Repairs are spaced at least 15 s apart: 1,000 + 15,000 = 16,000.
        assertFalse(receiver.canRepair(15_999))
        assertTrue(receiver.canRepair(16_000))
        receiver.videoDecoded()
        receiver.pictureDrawn()
        // A drawn picture clears the need for repair, even after a failed bind.
        assertFalse(receiver.needsCanvasRepair(bindFailed = true))
    }
}
