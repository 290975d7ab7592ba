package dev.sytavex.player.agent.setup

import kotlinx.serialization.Serializable

/**
 * The Command a Soft restore accepted, recorded before anything is removed, so
 * that a later start can finish a restore the process did not complete.
 */
@Serializable
internal data class RestoreRecord(
    val commandId: String,
    val startedAt: String,
)
