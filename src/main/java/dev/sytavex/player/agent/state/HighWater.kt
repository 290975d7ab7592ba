package dev.sytavex.player.agent.state

import kotlinx.serialization.Serializable

/**
 * Persisted JSON record of the high-water version accepted for one screen.
 */
@Serializable
data class HighWater(
    val screenId: String,
    /**
     * The high-water version.
     */
    val version: Long,
    /**
     * The SHA-256 of the payload attempted at [version], or `null` when none was recorded.
     */
    val payloadSha256: String? = null,
)
