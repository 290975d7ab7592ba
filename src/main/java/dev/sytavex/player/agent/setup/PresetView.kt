package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.ipc.SettingReport
import dev.sytavex.schemas.ReportedState

/**
 * A read of the preset state: version, status, identity, hash, per-setting
 * reports and the last error.
 */
data class PresetView(
    val version: Long = 0,
    val status: ReportedState.ComponentStatus = ReportedState.ComponentStatus.UNKNOWN,
    val id: String? = null,
    val manifestSha256: String? = null,
    val settings: Map<String, SettingReport>? = null,
    val error: ReportedState.ReportedError? = null,
    /** Where the preset is wanted; null when unset. */
    val wanted: String? = null,
)
