package dev.sytavex.signing

import java.util.Base64

/**
 * Base64url as JOSE uses it (RFC 7515 §2): the URL-safe alphabet, no padding, no line breaks.
 */
object Base64Url {
    private val ALPHABET = Regex("""^[A-Za-z0-9_-]*$""")

    /** Unpadded base64url of [bytes]. */
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * The bytes [text] encodes, or null when it is not canonical unpadded base64url. Padding,
     * whitespace and the standard alphabet's `+` and `/` are refused; so are leftover bits that are
     * not zero, so one byte string has exactly one accepted encoding.
     */
    fun decode(text: String): ByteArray? {
        // A length of 1 mod 4 cannot come from any byte string.
        if (!ALPHABET.matches(text) || text.length % 4 == 1) return null
        val bytes = try {
            Base64.getUrlDecoder().decode(text)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // The decoder ignores non-zero leftover bits; re-encoding exposes them.
        return bytes.takeIf { encode(it) == text }
    }
}
