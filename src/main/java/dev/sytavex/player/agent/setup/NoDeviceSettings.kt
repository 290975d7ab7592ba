package dev.sytavex.player.agent.setup

/**
 * Device settings that can do nothing: every change is not available, and every reading
 * is unknown.
 */
object NoDeviceSettings : DeviceSettings {
    /**
     * Every reading is null, meaning unknown; near is ignored.
     */
    override fun timezone(): String? = null
    override fun stayAwake(): Boolean? = null
    override fun volumePercent(near: Int): Int? = null
    override fun brightnessPercent(near: Int): Int? = null
    override val deviceOwner: Boolean = false
    override fun extraRestrictions(): Set<String> = emptySet()
    /**
     * Every change is refused by returning this reason text, and nothing is applied.
     */
    override fun setTimezone(zone: String): String = "not available"
    override fun setStayAwake(on: Boolean): String = "not available"
    override fun setVolumePercent(percent: Int): String = "not available"
    override fun setBrightnessPercent(percent: Int): String = "not available"
    override fun setExtraRestrictions(names: Set<String>): String = "not available"
}
