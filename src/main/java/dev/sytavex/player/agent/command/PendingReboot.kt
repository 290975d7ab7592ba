package dev.sytavex.player.agent.command

import kotlinx.serialization.Serializable

/**
 * Serializable record of a pending reboot command, with its phase and the boot count
 * observed when it was stored (null if unknown).
 */
@Serializable
data class PendingReboot(
    val commandId: String,
    val expiresAtMillis: Long,
    val force: Boolean,
    val phase: String,
    val bootCount: Long? = null,
) {
    /**
     * phase is stored as a plain String; these are the values defined for it.
     */
    companion object {
        /** The reboot is being requested. */
        const val REBOOTING = "rebooting"

        /** Waiting to see whether the device came back. */
        const val WAITING = "waiting"
    }
}
