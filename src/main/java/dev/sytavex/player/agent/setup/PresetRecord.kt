package dev.sytavex.player.agent.setup

import kotlinx.serialization.Serializable

/**
 * The record of a settled preset.
 *
 * @property id the preset `id`, its identity across revisions.
 * @property version the `version` this record is of.
 * @property manifestSha256 SHA-256 of the preset manifest.
 * @property drifted the dotted settings that did not apply.
 * @property refused the refusal, if one was recorded.
 * @property message the partner-facing sentence.
 */
@Serializable
data class PresetRecord(
    val id: String,
    val version: Long,
    val manifestSha256: String,
    val settled: Boolean = false,
    val drifted: List<String> = emptyList(),
    val refused: String? = null,
    val message: String? = null,
)
