package dev.sytavex.player.agent.log

/**
 * Strips key material from text before it reaches a log.
 *
 * PEM blocks are removed whole. Any other unbroken run of forty or more
 * Base64-alphabet characters is treated as key-shaped and redacted, except a
 * bare lowercase SHA-256 hex digest, which is kept.
 */
object Redact {

    /** A SHA-256 hex digest on its own: the one Base64-shaped run worth keeping. */
    private val HASH = Regex("^[a-f0-9]{64}$")

    /** A PEM block, header through footer, or through the end when unterminated. */
    private val PEM = Regex(
        "-----BEGIN [A-Z0-9 ]+-----.*?(-----END [A-Z0-9 ]+-----|$)",
        RegexOption.DOT_MATCHES_ALL,
    )

    /** Forty or more Base64-alphabet characters (standard or URL-safe) in an unbroken run. */
    private val RUN = Regex("[A-Za-z0-9+/_=-]{40,}")

    /**
     * PEM blocks go first. Otherwise their Base64 body would be redacted piecewise, leaving the
     * BEGIN and END lines in the text.
     */
    fun scrub(text: String): String =
        // Preserve a bare hex digest; redact anything else that looks like
        // key material.
        RUN.replace(PEM.replace(text, "<redacted pem>")) {
            // The whole run must be the digest. A 64-hex run joined to other alphabet characters,
            // or in uppercase, is redacted.
            if (HASH.matches(it.value)) it.value else "<redacted>"
        }
}
