package dev.sytavex.player.agent.command

import dev.sytavex.player.agent.reconcile.Refusal

/** The command state a heartbeat reports. */
data class CommandStatus(
    val pending: String? = null,
    val lastRefusal: Refusal? = null,
    val accepted: Long = 0,
    val refused: Long = 0,
)
