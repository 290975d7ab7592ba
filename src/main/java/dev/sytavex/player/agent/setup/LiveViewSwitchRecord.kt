package dev.sytavex.player.agent.setup

import kotlinx.serialization.Serializable

/**
 * What the Agent records after switching Live View off, with the hash of the manifest
 * the switch was made for.
 */
@Serializable
data class LiveViewSwitchRecord(
    val off: Boolean,
    val manifestSha256: String,
)
