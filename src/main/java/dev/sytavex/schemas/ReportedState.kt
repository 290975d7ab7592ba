/*
 * Defines the serializable shape of a screen's reported state, where one top-level record nests
 * component details, per-setting preset results and errors. Properties with defaults may be absent
 * when decoding; the rest must be present or decoding fails.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * type defaults to reported-state, so input without it still decodes; whether it is written
 * depends on the Json encodeDefaults setting.
 */
@Serializable
data class ReportedState(
    val type: String = "reported-state",
    val screenId: String,
    val at: String,
    val desiredVersionSeen: Long,
    val desiredVersionApplied: Long,
    val convergence: Convergence,
    val components: Components,
    val facts: ScreenFacts,
    val capabilities: List<String>,
    val errors: List<ReportedError>,
) {
    @Serializable
    enum class Convergence {
        @SerialName("converged") CONVERGED,
        @SerialName("converging") CONVERGING,
        @SerialName("blocked") BLOCKED,
        @SerialName("failed") FAILED,
    }

    /**
     * ComponentStatus is shared by Preset, Player and Package. The serialized form of each enum
     * constant is its SerialName string, so renaming a constant keeps the format but editing an
     * annotation changes it.
     */
    @Serializable
    enum class ComponentStatus {
        @SerialName("applied") APPLIED,
        @SerialName("downloading") DOWNLOADING,
        @SerialName("staged") STAGED,
        @SerialName("waiting-for-idle") WAITING_FOR_IDLE,
        @SerialName("waiting-for-window") WAITING_FOR_WINDOW,
        @SerialName("failed") FAILED,
        @SerialName("unknown") UNKNOWN,
    }

    @Serializable
    data class PresetSetting(
        val status: Status,
        val message: String? = null,
    ) {
        @Serializable
        enum class Status {
            @SerialName("applied") APPLIED,
            @SerialName("unsupported") UNSUPPORTED,
            @SerialName("failed") FAILED,
        }
    }

    /**
     * package is backticked because it is a Kotlin keyword; its serialized key is still package.
     */
    @Serializable
    data class Components(
        val preset: Preset,
        val player: Player,
        val `package`: Package,
    ) {
        @Serializable
        data class Preset(
            val version: Long,
            val status: ComponentStatus,
            val id: String? = null,
            val manifestSha256: String? = null,
            val settings: Map<String, PresetSetting>? = null,
        )

        @Serializable
        data class Player(
            val agent: String,
            val shell: String,
            val playerApi: String? = null,
            val status: ComponentStatus,
            val fence: String? = null,
        )

        @Serializable
        data class Package(
            val active: String? = null,
            val previous: String? = null,
            val staged: String? = null,
            val status: ComponentStatus,
        )
    }

    /**
     * Unlike the top-level at, this at is optional.
     */
    @Serializable
    data class ReportedError(
        val code: String,
        val message: String,
        val at: String? = null,
    )
}
