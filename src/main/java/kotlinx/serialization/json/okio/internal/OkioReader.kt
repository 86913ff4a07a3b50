/*
 * Feeds the JSON decoder characters from an Okio BufferedSource. Each read copies plain ASCII
 * bytes straight from the source's buffered segment through an unsafe cursor. It falls back to
 * full UTF-8 decoding at the first non-ASCII byte. A supplementary code point becomes a surrogate
 * pair. When its low half does not fit, that half is kept in bufferedChar and delivered first on
 * the next call.
 */
package kotlinx.serialization.json.okio.internal

import kotlinx.serialization.json.internal.InternalJsonReader
import okio.Buffer
import okio.BufferedSource
import kotlin.math.min

internal class OkioReader(private val source: BufferedSource) : InternalJsonReader {

    // Low surrogate left over when the previous call ran out of room
    private var bufferedChar: Char = 0.toChar()

    /**
     * Reused on every read to peek at the buffered segment's bytes without copying them.
     */
    private val cursor = Buffer.UnsafeCursor()

    override fun read(buffer: CharArray, bufferOffset: Int, count: Int): Int {
        var charPos = 0
        // A leftover low surrogate goes first so that a pair split across calls stays in order.
        if (bufferedChar != 0.toChar()) {
            buffer[charPos + bufferOffset] = bufferedChar
            bufferedChar = 0.toChar()
            charPos++
        }

        while (charPos < count) {
            val charsCount = count - charPos
            if (source.exhausted()) break
            source.buffer.readUnsafe(cursor)
            val size = cursor.next()
            val data = cursor.data!!
            val start = cursor.start
            // Caps the ASCII scan by both the segment's byte count and the room left in the
            // caller's array.
            val bytesLeft = min(size, charsCount)
            var i = 0
            while (i < bytesLeft) {
                val b = data[start + i].toInt()
                // A negative byte has its high bit set, so it belongs to a multi-byte UTF-8
                // sequence and the fast copy stops there.
                if (b < 0) break
                buffer[charPos + bufferOffset + i] = b.toChar()
                i++
            }
            // The cursor has to be closed before skip or readUtf8CodePoint change the buffer.
            cursor.close()
            if (i != 0) {
                // The bytes were only peeked through the cursor, so the i copied ones are consumed
                // here.
                source.skip(i.toLong())
                charPos += i
            } else {
                // Non-ASCII byte: decode a full code point, splitting it into a surrogate pair if needed
                val codePoint = source.readUtf8CodePoint()
                if (codePoint <= 0xFFFF) {
                    buffer[charPos++ + bufferOffset] = codePoint.toChar()
                } else {
                    // Example: 0x1F600 minus 0x10000 is 0xF600. Shifting that right by 10 gives
                    // 0x3D, so the high half is 0xD83D; the low 10 bits are 0x200, so the low half
                    // is 0xDE00.
                    buffer[charPos++ + bufferOffset] = (0xD800 + ((codePoint - 0x10000) ushr 10)).toChar()
                    val nextChar = (0xDC00 + (codePoint and 0x3FF)).toChar()
                    if (charPos < count) {
                        buffer[charPos++ + bufferOffset] = nextChar
                    } else {
                        bufferedChar = nextChar
                    }
                }
            }
        }
        // Returns -1 only when the call produced no characters at all, which signals end of input.
        return if (charPos == 0) {
            -1
        } else {
            charPos
        }
    }
}
