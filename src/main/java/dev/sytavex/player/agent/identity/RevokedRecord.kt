package dev.sytavex.player.agent.identity

import kotlinx.serialization.Serializable

/**
 * A persisted revocation: the revoked [screenId], when it was revoked ([revokedAt]), when the agent
 * learned of it ([learnedAt]), and the two cleanup flags [givenUp] and [cleared], both false unless set.
 */
@Serializable
data class RevokedRecord(
    val screenId: String,
    val revokedAt: String,
    val learnedAt: String,
    val givenUp: Boolean = false,
    val cleared: Boolean = false,
)
