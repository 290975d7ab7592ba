package dev.sytavex.player.agent.pairing

/**
 * What the Agent believes it has put on the kiosk's screen, tied to the
 * connection it was shown on.
 */
data class PairingShown(
    val code: String,
    val expiresAt: String?,
    val label: String,
    val connection: Long,
)
