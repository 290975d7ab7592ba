package dev.sytavex.player.agent.setup

import dev.sytavex.schemas.Preset

/** The dotted-key vocabulary of preset settings. */
object PresetSettings {
    const val DISPLAY_PROFILE = "displayProfile"
    const val WEB_RUNTIME_MIN = "webRuntime.minMajorVersion"
    const val WEB_RUNTIME_POLICY = "webRuntime.updatePolicy"
    const val FIRMWARE = "firmware.build"
    const val TIMEZONE = "system.timezone"
    const val STAY_AWAKE = "system.stayAwake"
    const val VOLUME = "system.volumePercent"
    const val BRIGHTNESS = "system.brightnessPercent"
    const val RESTRICTIONS = "kiosk.extraRestrictions"
    const val PRIVATE_HOSTS = "network.allowPrivateHosts"
    const val READY_TIMEOUT = "timing.readyTimeoutSeconds"
    const val CAPTURE = "capture"
    const val STORAGE_QUOTA = "storage.quotaBytes"
    const val PLAYER_MIN = "player.minVersion"
    const val LIVE_VIEW = "liveView.enabled"

    /** The settings handled by the shell: display profile, capture, local-host policy, storage quota. */
    val SHELL: List<String> = listOf(DISPLAY_PROFILE, CAPTURE, PRIVATE_HOSTS, STORAGE_QUOTA)

    /**
     * The complete standard key set a preset declares; optional blocks
     * contribute their keys only when present.
     */
    fun expected(preset: Preset): List<String> =
        buildList {
            // These nine keys are always added, even when a field is unset. A preset with no
            // optional fields yields 9 keys, and one with every optional field yields 15.
            add(DISPLAY_PROFILE)
            add(WEB_RUNTIME_MIN)
            add(WEB_RUNTIME_POLICY)
            add(PLAYER_MIN)
            // Firmware and live view are whole optional blocks. Each adds one key only when its
            // block is present.
            if (preset.firmware != null) add(FIRMWARE)
            // The system block itself is read without a null check. Only its fields are optional,
            // and each adds its own key.
            if (preset.system.timezone != null) add(TIMEZONE)
            if (preset.system.stayAwake != null) add(STAY_AWAKE)
            if (preset.system.volumePercent != null) add(VOLUME)
            if (preset.system.brightnessPercent != null) add(BRIGHTNESS)
            add(RESTRICTIONS)
            add(READY_TIMEOUT)
            add(CAPTURE)
            add(PRIVATE_HOSTS)
            add(STORAGE_QUOTA)
            if (preset.liveView != null) add(LIVE_VIEW)
        }

    /** The lowercase spelling of one extra restriction. */
    fun restrictionName(item: Preset.Kiosk.ExtraRestrictionsItem): String = item.name.lowercase()

    /** The wire spelling of one display-profile mechanism. */
    fun mechanismName(mechanism: Preset.DisplayProfile.Mechanism): String = wireName(mechanism.name)

    /** A preset enum's wire spelling: lowercase, and hyphens where the name has underscores. */
    fun wireName(name: String): String = name.lowercase().replace('_', '-')
}
