package dev.sytavex.player.agent.boot

import kotlinx.serialization.Serializable

/**
 * The persisted record of the last settled write this agent observed, identified by its [version].
 */
@Serializable
internal data class SettledRecord(val version: Long)
