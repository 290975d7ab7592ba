package dev.sytavex.player.agent.heartbeat

import dev.sytavex.schemas.Heartbeat

/** A point-in-time health reading, before it is mapped to a [Heartbeat]. */
data class HealthReading(
    val storageFreeBytes: Long,
    val memoryFreeBytes: Long,
    /** Temperature in °C, or null when unavailable. */
    val temperatureC: Double?,
    val network: Heartbeat.Health.Network,
)
