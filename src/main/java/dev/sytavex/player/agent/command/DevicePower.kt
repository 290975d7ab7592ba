package dev.sytavex.player.agent.command

/** Reboot port. */
interface DevicePower {
    /** True if this build can request a reboot at all. */
    val canReboot: Boolean

    /** Requests a reboot. Returns false if it could not be started. */
    fun reboot(): Boolean

    /**
     * A value that changes whenever the device has rebooted. Null when the platform cannot
     * read it.
     */
    fun bootCount(): Long?
}
