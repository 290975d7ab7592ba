package dev.sytavex.player.agent.trust

import dev.sytavex.signing.KeyPurpose

/**
 * The outcome of verifying one installable document.
 *
 * A refusal is a value, not an exception.
 */
sealed class Verified {
    class Ok(
        val keyId: String,
        val purpose: KeyPurpose,
        val payload: ByteArray,
        ) : Verified()

    /**
     * The reason holds the wire string, which DocumentVerifier compares against RefusalReason wire
     * values.
     */
    class Refused(val reason: String, val keyId: String?, val detail: String?) : Verified()
}
