package dev.sytavex.player.agent.state

import kotlinx.serialization.Serializable

/** The staged manifest: its sha256 and the stage it belongs to. */
@Serializable
data class StageRecord(val manifestSha256: String, val stageId: String)
