package dev.sytavex.player.agent.command

import kotlinx.serialization.Serializable

/**
 * The result of a finished command that is not yet confirmed delivered.
 */
@Serializable
data class PendingResult(
    val commandId: String,
    val status: String,
    val payload: String,
    val label: String,
)
