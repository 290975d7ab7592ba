package dev.sytavex.player.agent.heartbeat

/** Reads the device's real health. */
interface HealthSource {
    /**
     * Values may be out of range; Messages.heartbeat clamps or drops them.
     */
    fun read(): HealthReading
}
