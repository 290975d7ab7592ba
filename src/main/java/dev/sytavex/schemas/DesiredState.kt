/*
 * Models a desired-state message as kotlinx.serialization classes: a top-level record of screen
 * id, version and issue time, with nested references to preset, player and package manifests,
 * proxy headers, analytics settings and a timing policy. Fields with a null default may be missing
 * from the input, while every field without a default must be present for decoding to succeed.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** Message of type `desired-state`. */
@Serializable
data class DesiredState(
    val type: String = "desired-state",
    val screenId: String,
    val version: Long,
    val issuedAt: String,
    val preset: PresetRef,
    val player: PlayerRef,
    val `package`: PackageRef,
    val context: Map<String, JsonPrimitive>,
    val capabilities: List<String>? = null,
    val proxyCredentials: List<ProxyCredential>? = null,
    val analytics: Analytics? = null,
    val policy: Policy,
) {
    @Serializable
    data class PresetRef(val id: String, val version: Long, val manifestSha256: String)

    @Serializable
    data class PlayerRef(val version: String, val manifestSha256: String)

    @Serializable
    data class PackageRef(val id: String, val version: String, val manifestSha256: String)

    @Serializable
    data class ProxyCredential(val target: String, val headers: Map<String, String>)

    @Serializable
    data class Analytics(
        val posthog: Posthog,
        val organizationId: String,
        val siteId: String,
    ) {
        @Serializable
        data class Posthog(
            val host: String,
            val projectKey: String,
            val autocapture: Boolean? = null,
            val replay: Boolean,
        )
    }

    @Serializable
    data class Policy(
        val heartbeatSeconds: Long,
        val activation: Activation,
        val maintenanceWindow: MaintenanceWindow? = null,
        val maxIdleWaitSeconds: Long? = null,
    ) {
        /**
         * Decoding accepts only the three kebab-case names given by SerialName below, each mapped
         * to its constant, and encoding writes those same strings.
         */
        @Serializable
        enum class Activation {
            @SerialName("when-idle") WHEN_IDLE,
            @SerialName("in-window") IN_WINDOW,
            @SerialName("now") NOW,
        }
    }

    /**
     * Both bounds are held as raw strings and are not parsed here.
     */
    @Serializable
    data class MaintenanceWindow(val start: String, val end: String)
}
