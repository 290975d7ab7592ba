package dev.sytavex.player.agent.ipc

/**
 * The slot block of a shell `state` message. [active]/[previous]/[staged] are `null` when
 * the message doesn't carry them, and the flags read conservatively.
 */
data class Slots(
    val active: Slot?,
    val previous: Slot?,
    val staged: Slot?,
    val ready: Boolean,
    val visitorSessionActive: Boolean,
)
