package dev.sytavex.player.agent

/**
 * The agent's two clocks: the wall clock for stamps, the monotonic one for timeouts.
 */
interface AgentClock {
    /** Epoch milliseconds. */
    fun wallMillis(): Long

    /** Milliseconds since boot, unaffected by wall-clock changes. */
    fun monotonicMillis(): Long
}
