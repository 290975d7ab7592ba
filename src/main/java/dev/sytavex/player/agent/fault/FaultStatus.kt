/*
 * Immutable value: optional string triple and three counters, default null or zero.
 */
package dev.sytavex.player.agent.fault

data class FaultStatus(
    val last: Triple<String, String, String>? = null,
    val queued: Int = 0,
    val raised: Long = 0,
    val heldBack: Long = 0,
)
