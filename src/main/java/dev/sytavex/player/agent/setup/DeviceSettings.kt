package dev.sytavex.player.agent.setup

/**
 * The tablet's own device-wide settings, as the agent reads and writes them.
 *
 * The setters return a String rather than a Boolean so that a reason can be
 * passed on.
 */
interface DeviceSettings {

    val deviceOwner: Boolean

    /** IANA id, or null when it cannot be read. */
    fun timezone(): String?

    fun setTimezone(zone: String): String?

    fun brightnessPercent(near: Int): Int?

    fun setBrightnessPercent(percent: Int): String?

    fun volumePercent(near: Int): Int?

    fun setVolumePercent(percent: Int): String?

    fun stayAwake(): Boolean?

    fun setStayAwake(on: Boolean): String?

    fun extraRestrictions(): Set<String>

    fun setExtraRestrictions(names: Set<String>): String?
}
