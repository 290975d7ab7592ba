package dev.sytavex.player.agent.util

import java.security.SecureRandom

/**
 * ULID generator. 26-char Crockford base32 — 48-bit ms timestamp followed by 80 bits of randomness.
 * [random] is injectable (defaults to SecureRandom); the id is derived entirely from the supplied [atMillis]
 * and [random] bytes, so the same inputs reproduce the same id. Two ids minted in the same millisecond order
 * by their random tail, not by creation order.
 */
public class Ulids(private val random: (ByteArray) -> Unit = { SecureRandom().nextBytes(it) }) {

    public fun next(prefix: String, atMillis: Long): String {
        val out = CharArray(26)
        // Negative times clamp to 0 and bits above 48 are dropped. Ten 5-bit chars span 50 bits,
        // so the first char is always 0–7.
        var t = atMillis.coerceAtLeast(0L) and 0xFFFFFFFFFFFFL
        for (i in 9 downTo 0) {
            out[i] = ALPHABET[(t and 0x1F).toInt()]
            t = t shr 5
        }
        val rand = ByteArray(10).also(random)
        var buffer = 0
        var bits = 0
        var idx = 10
        for (b in rand) {
            // Ten bytes give exactly 80 bits, which is sixteen chars with none left over. Bits
            // shifted off the Int are never read again.
            buffer = buffer shl 8 or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out[idx++] = ALPHABET[(buffer shr bits) and 0x1F]
            }
        }
        return prefix + String(out)
    }

    public companion object {
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // Crockford base32
        private val BODY = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")
        public fun isId(prefix: String, text: String): Boolean = text.startsWith(prefix) && BODY.matches(text.substring(prefix.length))
    }
}
