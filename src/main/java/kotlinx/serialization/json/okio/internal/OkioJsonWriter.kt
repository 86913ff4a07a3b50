/*
 * Adapts the JSON encoder's writer interface to an Okio BufferedSink, so numbers, characters and
 * strings go straight into the sink as UTF-8 bytes. writeQuoted escapes characters using the
 * shared ESCAPE_STRINGS table. release does nothing, so flushing and closing the sink stay with
 * its owner.
 */
package kotlinx.serialization.json.okio.internal

import kotlinx.serialization.json.internal.ESCAPE_STRINGS
import kotlinx.serialization.json.internal.InternalJsonWriter
import okio.BufferedSink

internal class OkioJsonWriter(private val sink: BufferedSink) : InternalJsonWriter {
    override fun writeLong(value: Long) {
        sink.writeDecimalLong(value)
    }

    override fun writeChar(c: Char) {
        sink.writeUtf8CodePoint(c.code)
    }

    override fun write(text: String) {
        sink.writeUtf8(text)
    }

    override fun writeQuoted(text: String) {
        sink.writeUtf8CodePoint('"'.code)
        // Copies unescaped runs as-is and replaces characters that have an escape sequence
        var lastPos = 0
        for (i in 0 until text.length) {
            val c = text[i].code
            if (c < ESCAPE_STRINGS.size && ESCAPE_STRINGS[c] != null) {
                // Writes the pending unescaped run [lastPos, i) before the escape; when two
                // escaped characters are adjacent, this range is empty.
                sink.writeUtf8(text, lastPos, i)
                val esc = ESCAPE_STRINGS[c]!!
                sink.writeUtf8(esc, 0, esc.length)
                lastPos = i + 1
            }
        }
        // Writes the tail after the last escape, or the whole string when nothing needed escaping.
        sink.writeUtf8(text, lastPos, text.length)
        sink.writeUtf8CodePoint('"'.code)
    }

    override fun release() {
    }
}
