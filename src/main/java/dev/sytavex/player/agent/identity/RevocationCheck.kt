package dev.sytavex.player.agent.identity

/**
 * The revocation judgement. Only [Proven] establishes that the screen has been revoked.
 */
sealed class RevocationCheck {
    /** Verified proof that the screen has been revoked. */
    data class Proven(val revokedAt: String, val keyId: String) : RevocationCheck()
    /** Not proof, with the reason. */
    data class Unproven(val reason: String) : RevocationCheck()
}
