package dev.sytavex.player.agent.reconcile

import dev.sytavex.player.agent.ipc.Slot

import kotlinx.serialization.json.JsonObject

/**
 * Receives a fault of [kind][raise] with its detail, optionally naming the
 * slot it concerns.
 */
fun interface FaultSink {
    /**
     * [kind] is a free string, and no set of kinds is enforced here.
     */
    fun raise(
        kind: String,
        detail: JsonObject,
        pkg: Slot?,
    )
}
