package dev.sytavex.player.agent.reconcile

import dev.sytavex.player.agent.ipc.Slots

/**
 * The reconciler's current state as reported.
 *
 * @property step the current step, `idle` when nothing is in progress
 * @property holdingAt the hold point the agent is blocked at right now, or null
 * @property lastRefusal the last thing checked and refused, or null
 * @property slots the slots as last known, or null
 */
data class ReconcileStatus(
    val step: String = "idle",
    val holdingAt: String? = null,
    val lastRefusal: Refusal? = null,
    val slots: Slots? = null,
)
