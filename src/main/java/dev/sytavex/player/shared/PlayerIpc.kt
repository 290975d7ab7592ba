package dev.sytavex.player.shared

/** The calls of the Player's IPC, by direction. */
object PlayerIpc {

    /** Calls the Shell makes to the Agent; their number is the message's `what`. */
    object ShellToAgent {
        /** A Fault the Shell raised. */
        const val FAULT = 1

        /** The Shell's state. */
        const val STATE = 2

        /** A request for the kiosk status; the only call that is answered. */
        const val KIOSK_STATUS = 3

        /** The Shell is ready. */
        const val READY = 4

        /** Every call the Agent takes from the Shell. */
        val ALLOWLIST: Set<Int> = setOf(FAULT, STATE, KIOSK_STATUS, READY)
    }
}
