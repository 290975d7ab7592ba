package dev.sytavex.player.agent.enroll

/**
 * The agent's reading of a pairing response.
 *
 * [expiresAt] is kept as text and not parsed.
 */
data class PairingView(val code: String, val expiresAt: String?)
