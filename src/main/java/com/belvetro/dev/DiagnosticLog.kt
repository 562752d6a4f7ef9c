/*
 * Appends diagnostic events as NDJSON lines ({"t": epoch ms, "event": name, fields...}) to a file
 * in the app's files directory. When the file passes TRIM_AT bytes only its newest half is kept,
 * cut at a line start. snapshot returns the file's bytes, at most MAX_SNAPSHOT of its newest
 * lines, for the diagnostics upload. Calls come from several threads and are serialized on lock.
 */
package com.belvetro.dev

import android.content.Context
import java.io.File
import org.json.JSONObject

class DiagnosticLog(context: Context) {
    private val file = File(context.filesDir, "diagnostics.ndjson")
    private val lock = Any()

    fun record(event: String, vararg fields: Pair<String, Any?>) {
        val line = JSONObject().put("t", System.currentTimeMillis()).put("event", event)
        for ((key, value) in fields) {
            // A NaN or infinite number is refused by JSONObject and is written as text instead.
            try {
                line.put(key, value ?: JSONObject.NULL)
            } catch (_: Exception) {
                line.put(key, value.toString())
            }
        }
        val bytes = (line.toString() + "\n").toByteArray()
        synchronized(lock) {
            try {
                file.appendBytes(bytes)
                if (file.length() > TRIM_AT) file.writeBytes(newest(file.readBytes(), TRIM_AT / 2))
            } catch (_: Exception) {
                // Diagnostics never break the caller; a failed write loses the event.
            }
        }
    }

    fun snapshot(): ByteArray = synchronized(lock) {
        if (!file.exists()) return ByteArray(0)
        newest(file.readBytes(), MAX_SNAPSHOT)
    }

    companion object {
        private const val TRIM_AT = 768 * 1024
        private const val MAX_SNAPSHOT = 1024 * 1024

        // The last at most limit bytes, starting after a newline so no line is cut.
        private fun newest(bytes: ByteArray, limit: Int): ByteArray {
            if (bytes.size <= limit) return bytes
            var start = bytes.size - limit
            while (start < bytes.size && bytes[start - 1] != '\n'.code.toByte()) start++
            return bytes.copyOfRange(start, bytes.size)
        }
    }
}
