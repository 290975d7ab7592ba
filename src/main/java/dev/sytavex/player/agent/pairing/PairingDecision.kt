package dev.sytavex.player.agent.pairing

/**
 * Decides which Pairing Code the kiosk's screen must show, and when it must
 * stop showing one.
 *
 * A pure function over already-observed state.
 */
object PairingDecision {

    /**
     * @param view the current view of pairing.
     * @param shellConnected whether the Shell is on the other end of the
     *   socket right now.
     * @param connection the current connection generation.
     * @param shown the code the Agent believes it has asked the Shell to
     *   show, or `null` if it believes it has shown none.
     * @param hideOwed a `hide_pairing` must still be delivered.
     */
    fun next(
        view: PairingView,
        shellConnected: Boolean,
        connection: Long,
        shown: PairingShown?,
        hideOwed: Boolean,
    ): PairingAction = when {
        // No Shell on the socket: nothing to tell it.
        !shellConnected -> PairingAction.Nothing

        // A Pairing Code is held → the Shell must show it, unless this very
        // code is already shown on this connection.
        view.pairing && view.code != null ->
            if (shown == null ||
                shown.code != view.code ||
                shown.expiresAt != view.expiresAt ||
                shown.label != view.label ||
                shown.connection != connection
            ) {
                // Resend on any change of code, expiry or label, or when the connection generation
                // differs, since a new connection has not been shown this code.
                PairingAction.Show(view.code, view.expiresAt, view.label)
            } else {
                // The same code on the same connection is not resent, so repeated passes do not
                // flood the socket. With no code held, Hide goes only for a code shown on this
                // connection, or when a hide is owed.
                PairingAction.Nothing
            }

        // No Pairing Code is held → make sure the screen is not still
        // quoting one.
        shown != null && shown.connection == connection || hideOwed -> PairingAction.Hide
        else -> PairingAction.Nothing
    }

    /**
     * Whether the Agent may open its own enrollment screen: never while the
     * kiosk is in force, and otherwise only when the Shell is not connected
     * or not in front.
     */
    fun mayOpenEnrollmentScreen(
        kioskInForce: Boolean,
        shellConnected: Boolean,
        shellInFront: Boolean,
    ): Boolean = !kioskInForce && (!shellConnected || !shellInFront)
}
