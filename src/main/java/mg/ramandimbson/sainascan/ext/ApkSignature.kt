package mg.ramandimbson.sainascan.ext

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Extrait les empreintes SHA-256 des certificats de signature d'un APK, en lisant
 * directement le "sceau" APK Signing Block.
 */
object ApkSignature {

    private const val V2 = 0x7109871a
    /**
     * Above Int.MAX_VALUE, so kept as the negative Int that block.int returns.
     */
    private const val V3 = 0xf05368c0.toInt()

    /**
     * Any malformed or truncated file throws while parsing and ends up as an empty list.
     */
    fun fingerprints(file: File): List<String> = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val centralDir = centralDirectoryOffset(raf)
            // Footer du sceau : [taille :8][magic :16]
            val footer = read(raf, centralDir - 24, 24)
            if (String(footer.array(), 8, 16, Charsets.US_ASCII) != "APK Sig Block 42") return@use emptyList()
            val sizeOfBlock = footer.getLong(0)                 // taille du sceau sans ce champ
            if (sizeOfBlock < 24 || sizeOfBlock > centralDir - 8 || sizeOfBlock - 24 > Int.MAX_VALUE) return@use emptyList()
            // The block starts at centralDir - sizeOfBlock - 8; +8 skips its leading size field,
            // and -24 drops the footer. For example, sizeOfBlock 100 and centralDir 1000 read 76
            // bytes from 900.
            val block = read(raf, centralDir - sizeOfBlock - 8 + 8, (sizeOfBlock - 24).toInt())
            val out = mutableListOf<String>()
            // Each entry is a uint64 length, a uint32 ID, then length - 4 bytes of value.
            while (block.remaining() >= 12) {
                val len = block.long.toInt()
                val id = block.int
                val value = slice(block, len - 4)
                if (id == V2 || id == V3) out += certificates(value)
            }
            // A v2 and a v3 entry usually carry the same certificate.
            out.distinct()
        }
    }.getOrElse { emptyList() }

    /** Récupère les SHA-256 du premier certificat de chaque signataire de la structure v2/v3. */
    private fun certificates(block: ByteBuffer): List<String> {
        val result = mutableListOf<String>()
        val signers = prefixed(block)                    // liste de signataires
        while (signers.hasRemaining()) {
            // Each signer is length-prefixed, and its first field is the signed data, itself
            // length-prefixed.
            val signedData = prefixed(prefixed(signers))
            prefixed(signedData)                         // digests (ignorés ici)
            val certificates = prefixed(signedData)
            if (!certificates.hasRemaining()) continue
            val certificate = prefixed(certificates)
            val bytes = ByteArray(certificate.remaining()).also { certificate.get(it) }
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Lowercase hex, 64 characters.
            result += digest.joinToString("") { "%02x".format(it) }
        }
        return result
    }

    private fun centralDirectoryOffset(raf: RandomAccessFile): Long {
        // L'enregistrement de fin de répertoire central se trouve dans les derniers octets.
        val window = minOf(raf.length(), 22 + 0xffff.toLong()).toInt()
        val buf = read(raf, raf.length() - window, window)
        val base = buf.limit()
        // Scans backward, so the last matching signature wins.
        for (i in base - 22 downTo 0) {
            // The central directory offset is an unsigned 32-bit value at byte 16 of the record.
            if (buf.getInt(i) == 0x06054b50) return buf.getInt(i + 16).toLong() and 0xffffffffL
        }
        error("pas un fichier zip")
    }

    private fun read(raf: RandomAccessFile, offset: Long, length: Int): ByteBuffer {
        val bytes = ByteArray(length)
        raf.seek(offset)
        raf.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }

    /** Lit un champ préfixé par sa longueur (uint32 LE) et le retourne comme sous-tampon. */
    private fun prefixed(buf: ByteBuffer): ByteBuffer = slice(buf, buf.getInt())

    private fun slice(buf: ByteBuffer, length: Int): ByteBuffer {
        val s = buf.slice().order(ByteOrder.LITTLE_ENDIAN)
        s.limit(length)
        buf.position(buf.position() + length)
        return s
    }
}
