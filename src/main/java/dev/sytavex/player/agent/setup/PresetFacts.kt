package dev.sytavex.player.agent.setup

/** What the model knows about the machine it is on. */
data class PresetFacts(
    val model: String?,
    val firmware: String?,
    val webRuntimeMajor: Int?,
    val agentVersion: String,
    val shellVersion: String,
)
