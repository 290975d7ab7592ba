/*
 * Computes SHA-256 digests as lowercase hex, from a byte array or by streaming a file through a 64
 * KiB buffer. ofFile feeds the file through update up to a length cap, then encodes the digest;
 * isHash accepts the 64-character form that encode yields.
 */
package dev.sytavex.player.agent.util

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/** SHA-256 over bytes and streams, as lowercase hex. */
object Sha256 {
    private const val HEX = "0123456789abcdef"

    /** True for a well-formed lowercase SHA-256 hex digest. */
    val PATTERN = Regex("^[a-f0-9]{64}$")

    fun isHash(text: String): Boolean = PATTERN.matches(text)

    fun hex(bytes: ByteArray): String = encode(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun hex(digest: MessageDigest): String = encode(digest.digest())

    /**
     * SHA-256 of at most [length] bytes of [file] from offset 0.
     */
    @Throws(IOException::class)
    fun ofFile(file: File, length: Long = Long.MAX_VALUE): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { update(digest, it, length) }
        return hex(digest)
    }

    @Throws(IOException::class)
    fun update(digest: MessageDigest, input: InputStream, length: Long = Long.MAX_VALUE): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (total < length) {
            // Requesting at most the bytes still allowed keeps the total from passing length, and
            // the min never exceeds 65536, so toInt cannot overflow.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), length - total).toInt())
            if (read < 0) break
            digest.update(buffer, 0, read)
            total += read
        }
        return total
    }

    private fun encode(bytes: ByteArray): String =
        buildString(bytes.size * 2) {
            for (byte in bytes) {
                // Masking after the shift drops a negative byte's sign bits, so 0xAB (-85) gives
                // "a" then "b".
                append(HEX[(byte.toInt() shr 4) and 0xF])
                append(HEX[byte.toInt() and 0xF])
            }
        }
}
