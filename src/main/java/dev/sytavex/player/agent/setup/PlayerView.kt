package dev.sytavex.player.agent.setup

import dev.sytavex.schemas.ReportedState

/** What the local screen shows for the Player. */
data class PlayerView(
    val status: ReportedState.ComponentStatus = ReportedState.ComponentStatus.APPLIED,
    val error: ReportedState.ReportedError? = null,
    val wanted: String? = null,
)
