/*
 * Serializable record of an applied desired version, its manifest SHA-256 and timestamp string.
 */
package dev.sytavex.player.agent.state

import kotlinx.serialization.Serializable

@Serializable
data class AppliedRecord(
    val desiredVersion: Long,
    val manifestSha256: String,
    val at: String,
)
