package dev.sytavex.player.agent.boot

import android.content.Context

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.enroll.AgentStore
import dev.sytavex.player.agent.reconcile.HoldPoints
import dev.sytavex.player.agent.reconcile.ReconcileEngine
import dev.sytavex.player.agent.state.AgentFiles

/**
 * Named points in the start sequence a build may override; every hook
 * defaults to a no-op.
 */
object BuildHooks {
    /**
     * The readiness timeout in seconds: [fromPreset] when given,
     * otherwise 60, kept within 1..3600.
     */
    fun readyTimeoutSeconds(files: AgentFiles, store: AgentStore, fromPreset: Long? = null): Long =
        (fromPreset ?: ReconcileEngine.DEFAULT_READY_TIMEOUT_SECONDS)
            .coerceIn(1L, ReconcileEngine.MAX_READY_TIMEOUT_SECONDS)

    /**
     * Each default leaves the start sequence unchanged: nothing runs before or after, no results
     * held, no hold points.
     */
    fun beforeStart(base: Context) { }
    fun holdResults(files: AgentFiles): Boolean = false
    fun neverConnects(): Boolean = false
    fun holdPoints(files: AgentFiles, log: AgentLog): HoldPoints = HoldPoints.None
    fun afterStart() { }
}
