/*
 * Holds one immutable snapshot of what the agent reports: desired-state versions and convergence,
 * plus the preset, player and package status, errors and capabilities, all grouped in one data
 * class.
 */
package dev.sytavex.player.agent.reconcile

import dev.sytavex.player.agent.ipc.SettingReport
import dev.sytavex.schemas.ReportedState.ComponentStatus
import dev.sytavex.schemas.ReportedState.Convergence
import dev.sytavex.schemas.ReportedState.ReportedError

/**
 * The defaults describe a state where no desired state has been received yet: versions 0, BLOCKED
 * convergence and a single no-desired-state error. playerStatus starts as APPLIED, while preset
 * and package start as UNKNOWN.
 */
data class ReportedView(
    val desiredVersionSeen: Long = 0,
    val desiredVersionApplied: Long = 0,
    val convergence: Convergence = Convergence.BLOCKED,

    val presetVersion: Long = 0,
    val presetStatus: ComponentStatus = ComponentStatus.UNKNOWN,
    val presetId: String? = null,
    val presetManifestSha256: String? = null,
    val presetSettings: Map<String, SettingReport>? = null,

    val playerStatus: ComponentStatus = ComponentStatus.APPLIED,
    val packageActive: String? = null,
    val packagePrevious: String? = null,
    val packageStaged: String? = null,
    val packageStatus: ComponentStatus = ComponentStatus.UNKNOWN,

    val errors: List<ReportedError> = listOf(ReportedError("no-desired-state", "No Desired State received yet")),

    val capabilities: List<String> = emptyList(),
    val heartbeatSeconds: Long? = null,
    val playerApi: String? = null,
)
