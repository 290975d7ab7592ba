package dev.sytavex.player.agent.enroll

import dev.sytavex.schemas.ScreenFacts
import dev.sytavex.signing.RootKey
import kotlinx.serialization.Serializable

/**
 * Provisioning input handed to the agent: the controller to enroll with, plus the
 * optional enrollment token, serial, provisioning path, trust anchors and root keys.
 */
@Serializable
data class ProvisioningConfig(
    val controllerUrl: String,
    val enrollmentToken: String? = null,
    val serial: String? = null,
    val provisioningPath: ScreenFacts.ProvisioningPath? = null,
    /** PEM provisioning-trust anchors; empty when none were supplied. */
    val trustAnchorsPem: String = "",
    val rootKeys: List<RootKey> = emptyList(),
    val readyTimeoutSeconds: Long? = null,
) {
    /** Redacted form: the controller URL, token and serial never appear in logs. */
    override fun toString(): String =
        "ProvisioningConfig(controllerUrl=<set>, enrollmentToken=${if (enrollmentToken == null) "none" else "<present>"}, " +
            "serial=${if (serial == null) "none" else "<given>"}, provisioningPath=$provisioningPath, " +
            "rootKeys=${rootKeys.map { it.keyId }})"
}
