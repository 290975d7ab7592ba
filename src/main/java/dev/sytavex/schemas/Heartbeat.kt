/*
 * Defines the heartbeat message as kotlinx-serializable data. It carries a type tag, a timestamp
 * string, uptime, the applied desired version and a nested health snapshot, whose enums use
 * lowercase wire names via SerialName.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under kotlinx Json's default settings, type is left out of encoded output unless encodeDefaults
 * is enabled, because it equals its default; decoding also accepts input without it.
 */
@Serializable
data class Heartbeat(
    val type: String = "heartbeat",
    val at: String,
    val uptimeSeconds: Long,
    val desiredVersionApplied: Long,
    val health: Health,
) {
    /**
     * temperatureC is optional and becomes null when absent from the input.
     */
    @Serializable
    data class Health(
        val storageFreeBytes: Long,
        val memoryFreeBytes: Long,
        val temperatureC: Double? = null,
        val network: Network,
        val contentLiveness: ContentLiveness,
        val visitorSessionActive: Boolean,
    ) {
        @Serializable
        enum class Network {
            @SerialName("ethernet")
            ETHERNET,

            @SerialName("wifi")
            WIFI,

            @SerialName("cellular")
            CELLULAR,

            @SerialName("other")
            OTHER,

            @SerialName("none")
            NONE,
        }

        @Serializable
        enum class ContentLiveness {
            @SerialName("ok")
            OK,

            @SerialName("late")
            LATE,

            @SerialName("lost")
            LOST,

            /**
             * The wire name uses a hyphen, so it differs from the constant by more than case.
             */
            @SerialName("no-presentation")
            NO_PRESENTATION,
        }
    }
}
