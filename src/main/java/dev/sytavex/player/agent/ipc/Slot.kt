package dev.sytavex.player.agent.ipc

/** One package slot as a shell reports it — identity only. */
data class Slot(val id: String, val version: String, val manifestSha256: String)
