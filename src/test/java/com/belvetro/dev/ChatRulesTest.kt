/*
 * Checks the chat media rules directly, without joining a meeting: reading and writing video
 * message JSON, which room keys each media kind accepts, how video sizes are fitted, and the
 * limits that chat image decoding enforces. Robolectric with native graphics lets Bitmap
 * compression, decoding and Base64 work on real bytes.
 */
package com.belvetro.dev

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatRulesTest {
    /**
     * Raw JSON text for each field of a valid video payload, in insertion order. payload() builds
     * its variants from this map.
     */
    private val fields = linkedMapOf(
        "v" to "1", "key" to "\"rooms/r1/v_1.mp4\"", "posterKey" to "\"rooms/r1/p-1.jpg\"",
        "durationMs" to "5000", "width" to "1280", "height" to "720", "size" to "1234",
    )

    /**
     * Later pairs replace earlier values for the same key, and a null value drops the key. So
     * payload("key" to null) is the valid object with no "key" field.
     */
    private fun payload(vararg changes: Pair<String, String?>) =
        (fields + changes).filterValues { it != null }.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }

    @Test fun videoPayloadRoundTripsAndRejectsMalformedText() {
        val full = VideoMessagePayload("rooms/r1/v_1.mp4", "rooms/r1/p-1.jpg", 5000, 1280, 720, 1234)
        assertEquals(full, VideoMessagePayload.parse(full.toJson()))
        assertEquals(full.copy(posterKey = null), VideoMessagePayload.parse(full.copy(posterKey = null).toJson()))
        // Unknown fields are skipped, even ones holding nested arrays and objects.
        assertEquals(full, VideoMessagePayload.parse(payload("extra" to "[1,{\"a\":2}]")))
        // Each of these texts must be rejected: a repeated width, trailing text, version 2, no
        // key, zero duration, a fractional size, a quoted width, a width beyond Int range, a key
        // or poster key with the other kind's extension, and an explicit null poster. An absent
        // poster still parses.
        listOf(
            payload().dropLast(1) + ",\"width\":640}",
            payload() + "{}",
            payload("v" to "2"), payload("key" to null),
            payload("durationMs" to "0"), payload("size" to "1.5"),
            payload("width" to "\"1280\""), payload("width" to "3000000000"),
            payload("key" to "\"rooms/r1/p-1.jpg\""), payload("posterKey" to "\"rooms/r1/v_1.mp4\""),
            payload("posterKey" to "null"),
        ).forEach { assertNull(it, VideoMessagePayload.parse(it)) }
    }

    @Test fun mediaKindsAcceptOnlyRoomKeysOfTheirExtension() {
        assertTrue(ChatMediaKind.VIDEO.accepts("rooms/a1/b_2.mp4"))
        assertTrue(ChatMediaKind.POSTER.accepts("rooms/A-1/b.jpg"))
        // These are refused: the wrong extension, an extra path segment, a leading slash, an empty
        // segment and a trailing newline.
        listOf("rooms/a/b.jpg", "rooms/a/b/c.mp4", "/rooms/a/b.mp4", "rooms//b.mp4", "rooms/a/b.mp4\n")
            .forEach { assertFalse(it, ChatMediaKind.VIDEO.accepts(it)) }
    }

    /**
     * Traces: 1920×1080 fitted into 1280 gives 1280×720. 1000×333 gives 480×159.84, which comes
     * out as 144, a multiple of 16. 10×4000 gives a width of 1.2, raised to the minimum of 16.
     * 1001×33 already fits and is kept unaligned.
     */
    @Test fun videoDimensionsFitAlignedWithAMinimum() {
        assertEquals(1280 to 720, VideoInfo(1, 1920, 1080).fitWithin(1280, 16))
        assertEquals(480 to 144, VideoInfo(1, 1000, 333).fitWithin(480, 16))
        assertEquals(16 to 480, VideoInfo(1, 10, 4000).fitWithin(480, 16))
        assertEquals(1001 to 33, VideoInfo(1, 1001, 33).fitWithin(1280, 16))
        assertEquals(48000 to 24000, VideoInfo(1, 60000, 30000).fitWithin(48000, 2))
    }

    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    private fun encoded(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test fun chatImageDecodingEnforcesItsLimits() {
        val edge = jpeg(1600, 800)
        assertEquals(1600, decodeChatImage(encoded(edge)).width)
        // Each of these must throw: a side of 1601 pixels either way, bytes that are not an image,
        // and a valid image padded with 3 MiB. The same image with only 1 KiB of padding still
        // decodes.
        listOf(jpeg(1601, 10), jpeg(10, 1601), "not an image".toByteArray(), edge + ByteArray(3 * 1024 * 1024))
            .forEach { assertThrows(IllegalStateException::class.java) { decodeChatImage(encoded(it)) } }
        assertNotNull(decodeChatImage(encoded(edge + ByteArray(1024))))
    }
}
