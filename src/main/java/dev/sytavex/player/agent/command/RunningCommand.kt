package dev.sytavex.player.agent.command

import kotlinx.serialization.Serializable

/**
 * An entry of the running-commands record.
 */
@Serializable
data class RunningCommand(
    val commandId: String,
    val name: String,
)
