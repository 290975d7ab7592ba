package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Facts reported about a screen device.
 *
 * Each field is optional: `null` (or an omitted key) stands for any fact
 * that could not be read.
 */
@Serializable
public data class ScreenFacts(
    /** Android model string. e.g. `"Samsung Galaxy Tab S9"`, `"generic kiosk"`. */
    val model: String? = null,
    /** OS version. e.g. `"Android 14"` / `"Ubuntu 24.04"`. */
    val os: String? = null,
    /** Android security-patch date. */
    val securityPatch: String? = null,
    /** `Build.FINGERPRINT`. */
    val buildFingerprint: String? = null,
    /** Firmware version. */
    val firmware: String? = null,
    /** Android System WebView version. */
    val webRuntime: String? = null,
    /** Display resolution string, e.g. `"1920x1200"`. */
    val displayProfile: String? = null,
    /** Device orientation (or explicit service-app note). */
    val orientation: String? = null,
    /** How the sytavex layer was provisioned on this device. */
    val provisioningPath: ProvisioningPath? = null,
    /** Standardized timezone identifier, e.g. "America/New_York". */
    val timezone: String? = null,
) {
    @Serializable
    public enum class ProvisioningPath {
        @SerialName("adb-kit") ADB_KIT,
        @SerialName("android-enterprise") ANDROID_ENTERPRISE,
        @SerialName("card-image") CARD_IMAGE,
        @SerialName("card-bootstrap") CARD_BOOTSTRAP,
        @SerialName("pairing-only") PAIRING_ONLY,
        /**
         * Sent explicitly as "unknown". This is distinct from a null provisioningPath, which means
         * the key was omitted or null.
         */
        @SerialName("unknown") UNKNOWN,
    }
}
