package dev.sytavex.player.agent.pairing

/**
 * Everything the screen needs, read in one consistent view: whether a code
 * is wanted on this box's screen, the code itself, when it expires, and the
 * label to show with it.
 */
data class PairingView(
    val pairing: Boolean,
    val code: String?,
    val expiresAt: String?,
    val label: String,
)
