package dev.sytavex.player.agent.pairing

/**
 * What the Shell must be made to do, if anything.
 */
sealed class PairingAction {

    /** Nothing to tell the Shell. */
    object Nothing : PairingAction()

    /** Put the code on the kiosk's screen. */
    data class Show(
        val code: String,
        val expiresAt: String?,
        val label: String,
    ) : PairingAction()

    /** Take the code off the screen. */
    object Hide : PairingAction()
}
