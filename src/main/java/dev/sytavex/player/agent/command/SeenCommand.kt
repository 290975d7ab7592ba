package dev.sytavex.player.agent.command

import kotlinx.serialization.Serializable

/**
 * An entry of the seen-commands record: a command id that is remembered
 * until [expiresAtMillis].
 */
@Serializable
data class SeenCommand(
    val id: String,
    val expiresAtMillis: Long,
)
