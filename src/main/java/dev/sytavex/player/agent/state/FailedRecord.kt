package dev.sytavex.player.agent.state

import kotlinx.serialization.Serializable

/**
 * Every field but rollback is required, so decoding a record missing one fails.
 */
@Serializable
data class FailedRecord(
    val desiredVersion: Long,
    val manifestSha256: String,
    val code: String,
    val message: String,
    val at: String,
    /** Records without this field deserialize to `false`. */
    val rollback: Boolean = false,
)
