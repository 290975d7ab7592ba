/*
 * Describes a preset as serializable data that kotlinx.serialization reads from and writes to a
 * structured document. The root Preset holds one nested class per concern: display, web runtime,
 * player, system settings, kiosk restrictions, timing, capture, network and storage, plus optional
 * capabilities, analytics and live view. Each nested class maps one object in the document. A
 * property without a default must be present when decoding, and a property with a default of null
 * or "preset" may be left out.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * name, firmware, capabilities, analytics and liveView are nullable with null defaults, so a
 * decoded preset can lack them entirely and any code reading them must handle null.
 */
@Serializable
data class Preset(
    val type: String = "preset",
    val id: String,
    val version: Long,
    val model: String,
    val name: String? = null,
    val createdAt: String,
    val displayProfile: DisplayProfile,
    val webRuntime: WebRuntime,
    val player: Player,
    val firmware: Firmware? = null,
    val system: System,
    val kiosk: Kiosk,
    val timing: Timing,
    val capture: Capture,
    val network: Network,
    val storage: Storage,
    val capabilities: Capabilities? = null,
    val analytics: Analytics? = null,
    val liveView: LiveView? = null,
) {
    /**
     * Physical and viewport sizes are separate Long pairs, and nothing here checks that they are
     * positive or related. turn and turnMechanism are optional independently, so a document may
     * set one without the other.
     */
    @Serializable
    data class DisplayProfile(
        val id: String,
        val physicalWidth: Long,
        val physicalHeight: Long,
        val viewportWidth: Long,
        val viewportHeight: Long,
        val mechanism: Mechanism,
        val turn: Turn? = null,
        val turnMechanism: TurnMechanism? = null,
    ) {
        @Serializable
        enum class Mechanism {
            @SerialName("wide-viewport")
            WIDE_VIEWPORT,
            @SerialName("activity-density")
            ACTIVITY_DENSITY,
            @SerialName("system-density")
            SYSTEM_DENSITY,
            @SerialName("none")
            NONE,
        }

        @Serializable
        enum class TurnMechanism {
            @SerialName("activity-orientation")
            ACTIVITY_ORIENTATION,
            @SerialName("view-rotation")
            VIEW_ROTATION,
        }

        @Serializable
        enum class Turn {
            @SerialName("clockwise")
            CLOCKWISE,
            @SerialName("counter-clockwise")
            COUNTER_CLOCKWISE,
        }
    }

    @Serializable
    data class WebRuntime(
        val minMajorVersion: Long,
        val updatePolicy: UpdatePolicy,
    ) {
        @Serializable
        enum class UpdatePolicy {
            @SerialName("system")
            SYSTEM,
            @SerialName("hold")
            HOLD,
        }
    }

    /**
     * minVersion is a String, unlike the Long versions elsewhere, so ordering two versions
     * requires parsing them first.
     */
    @Serializable
    data class Player(
        val minVersion: String,
    )

    @Serializable
    data class Firmware(
        val build: String,
    )

    /**
     * Every field is nullable with a null default, so an empty object decodes to a System with
     * nothing set. The percent fields are plain Longs with no range check here.
     */
    @Serializable
    data class System(
        val timezone: String? = null,
        val stayAwake: Boolean? = null,
        val volumePercent: Long? = null,
        val brightnessPercent: Long? = null,
    )

    /**
     * extraRestrictions is required but may be an empty list. Duplicates are kept as given,
     * because it is a List rather than a Set.
     */
    @Serializable
    data class Kiosk(
        val extraRestrictions: List<ExtraRestrictionsItem>,
    ) {
        @Serializable
        enum class ExtraRestrictionsItem {
            @SerialName("no_config_wifi")
            NO_CONFIG_WIFI,
            @SerialName("no_config_bluetooth")
            NO_CONFIG_BLUETOOTH,
            @SerialName("no_bluetooth")
            NO_BLUETOOTH,
            @SerialName("no_config_date_time")
            NO_CONFIG_DATE_TIME,
            @SerialName("no_config_locale")
            NO_CONFIG_LOCALE,
            @SerialName("no_config_brightness")
            NO_CONFIG_BRIGHTNESS,
            @SerialName("no_config_screen_timeout")
            NO_CONFIG_SCREEN_TIMEOUT,
            @SerialName("no_adjust_volume")
            NO_ADJUST_VOLUME,
            @SerialName("no_airplane_mode")
            NO_AIRPLANE_MODE,
            @SerialName("no_config_tethering")
            NO_CONFIG_TETHERING,
            @SerialName("no_config_vpn")
            NO_CONFIG_VPN,
            @SerialName("no_network_reset")
            NO_NETWORK_RESET,
            @SerialName("no_usb_file_transfer")
            NO_USB_FILE_TRANSFER,
            @SerialName("no_sms")
            NO_SMS,
            @SerialName("no_outgoing_calls")
            NO_OUTGOING_CALLS,
            @SerialName("no_unmute_microphone")
            NO_UNMUTE_MICROPHONE,
            @SerialName("no_camera_toggle")
            NO_CAMERA_TOGGLE,
            @SerialName("no_microphone_toggle")
            NO_MICROPHONE_TOGGLE,
            @SerialName("no_printing")
            NO_PRINTING,
            @SerialName("no_content_capture")
            NO_CONTENT_CAPTURE,
            @SerialName("no_content_suggestions")
            NO_CONTENT_SUGGESTIONS,
            @SerialName("no_autofill")
            NO_AUTOFILL,
        }
    }

    @Serializable
    data class Timing(
        val readyTimeoutSeconds: Long,
    )

    /**
     * All nine fields must be present when decoding, even when enabled is false. Every size,
     * quality and time value is a raw Long with no bounds enforced here. The screenshot pair is
     * independent of longestSidePx and jpegQuality.
     */
    @Serializable
    data class Capture(
        val enabled: Boolean,
        val intervalMs: Long,
        val longestSidePx: Long,
        val jpegQuality: Long,
        val maxBytes: Long,
        val maxAgeMs: Long,
        val pauseLimitMs: Long,
        val screenshotLongestSidePx: Long,
        val screenshotJpegQuality: Long,
    )

    @Serializable
    data class Network(
        val allowPrivateHosts: List<String>,
    )

    @Serializable
    data class Storage(
        val quotaBytes: Long,
    )

    @Serializable
    data class Capabilities(
        val allowed: List<String>,
    )

    @Serializable
    data class Analytics(
        val posthog: Posthog,
    ) {
        /**
         * autocapture is the only optional field here. host, projectKeySha256 and replay are
         * required whenever the analytics block is present.
         */
        @Serializable
        data class Posthog(
            val host: String,
            val projectKeySha256: String,
            val autocapture: Boolean? = null,
            val replay: Boolean,
        )
    }

    /**
     * liveView is optional at the root, but when present its enabled flag is required.
     */
    @Serializable
    data class LiveView(
        val enabled: Boolean,
    )
}
