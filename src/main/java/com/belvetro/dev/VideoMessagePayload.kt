/*
 * Serializes a video message's media key, optional poster key, duration, dimensions and size to
 * versioned JSON, and parses such text back strictly. parse reads the object in one streaming
 * pass, sending each field to a validator that throws on bad input. runCatching turns any throw
 * into null, so callers get either a fully checked payload or nothing. toJson always writes
 * version 1, the only version parse accepts.
 */
package com.belvetro.dev

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader
import org.json.JSONObject

data class VideoMessagePayload(
    val key: String,
    val posterKey: String?,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val size: Long
) {
    fun toJson(): String =
        JSONObject()
            .put("v", 1)
            .put("key", key)
            .apply {
                // posterKey is left out rather than written as null; parse leaves it null when
                // absent.
                if (posterKey != null) {
                    put("posterKey", posterKey)
                }
            }
            .put("durationMs", durationMs)
            .put("width", width)
            .put("height", height)
            .put("size", size)
            .toString()

    companion object {
        // Returns null for malformed, duplicate-field or unsupported-version payloads.
        fun parse(json: String): VideoMessagePayload? =
            runCatching {
                JsonReader(StringReader(json)).use { reader ->
                    val fields = mutableSetOf<String>()
                    var version: Long? = null
                    var key: String? = null
                    var posterKey: String? = null
                    var durationMs: Long? = null
                    var width: Int? = null
                    var height: Int? = null
                    var size: Long? = null
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val name = reader.nextName()
                        // A repeated name fails here instead of letting a later value overwrite an
                        // earlier one.
                        check(fields.add(name))
                        // Unknown names are skipped, so extra fields never fail the parse.
                        when (name) {
                            "v" -> version = positiveInteger(reader)
                            "key" -> key = mediaKey(reader, ChatMediaKind.VIDEO)
                            "posterKey" -> posterKey = mediaKey(reader, ChatMediaKind.POSTER)
                            "durationMs" -> durationMs = positiveInteger(reader)
                            "width" -> width = positiveDimension(reader)
                            "height" -> height = positiveDimension(reader)
                            "size" -> size = positiveInteger(reader)
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // Trailing content after the closing brace, such as a second object, fails the
                    // whole parse.
                    check(reader.peek() == JsonToken.END_DOCUMENT)
                    // Checked after the loop, so field order is free; a missing "v" stays null and
                    // fails.
                    check(version == 1L)
                    VideoMessagePayload(
                        key = checkNotNull(key),
                        posterKey = posterKey,
                        durationMs = checkNotNull(durationMs),
                        width = checkNotNull(width),
                        height = checkNotNull(height),
                        size = checkNotNull(size)
                    )
                }
            }.getOrNull()

        // Only a JSON string that the given kind accepts passes; numbers or booleans are not
        // coerced.
        private fun mediaKey(reader: JsonReader, kind: ChatMediaKind): String {
            check(reader.peek() == JsonToken.STRING)
            val value = reader.nextString()
            check(kind.accepts(value))
            return value
        }

        private fun positiveInteger(reader: JsonReader): Long {
            check(reader.peek() == JsonToken.NUMBER)
            // Going through text and toLong rejects fractions like 1.5 and out-of-range values;
            // zero and negatives then fail the next check.
            val value = reader.nextString().toLong()
            check(value > 0)
            return value
        }

        // For example, 3000000000 passes positiveInteger but fails here because it exceeds
        // Int.MAX_VALUE.
        private fun positiveDimension(reader: JsonReader): Int =
            positiveInteger(reader)
                .also { check(it <= Int.MAX_VALUE.toLong()) }
                .toInt()
    }
}
