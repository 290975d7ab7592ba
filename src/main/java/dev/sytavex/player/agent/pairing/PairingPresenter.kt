package dev.sytavex.player.agent.pairing

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.ipc.ShellPort
import dev.sytavex.player.agent.ipc.ShellReply

/**
 * Puts the Pairing Code on the kiosk's screen through the Shell over IPC, or
 * takes it off, and remembers what it has done.
 *
 * Not thread-safe.
 */
class PairingPresenter(
    private val shell: ShellPort,
    private val log: AgentLog = AgentLog.None,
) {

    private var shown: PairingShown? = null

    /**
     * Never reset, so the refusal warning is logged at most once per presenter.
     */
    private var refusedLogged = false

    /**
     * Whether a `show_pairing` is believed to be on screen right now.
     */
    @Volatile
    var shownByShell = false
        private set

    /**
     * Whether a `hide_pairing` is still owed. It is owed from the start, so
     * a code this instance never showed is taken down too.
     */
    private var hideOwed = true

    /**
     * One pass. Returns how long the caller should wait before the next:
     * [IDLE] when no more pass is owed until the next change, [RETRY_MILLIS]
     * or [REFUSED_RETRY_MILLIS] otherwise.
     */
    fun step(view: PairingView): Long {
        val connected = shell.connected
        // Read once, so the whole pass judges a single connection generation.
        val connection = shell.connections
        if (!connected) {
            // No Shell: retry while pairing, otherwise idle.
            shownByShell = false
            // While pairing, poll every two seconds so the code appears soon after a Shell
            // connects.
            return if (view.pairing) RETRY_MILLIS else IDLE
        }
        // A record from an earlier connection no longer holds.
        if (shown != null && shown?.connection != connection) {
            // A new connection starts with nothing shown. hideOwed is left alone, so a code from
            // the old connection is not chased.
            shown = null
            shownByShell = false
        }
        val action = PairingDecision.next(view, connected, connection, shown, hideOwed)
        if (action == PairingAction.Nothing) {
            // IDLE is Long.MAX_VALUE: the caller should wait for the next change rather than a
            // timer.
            return IDLE
        }
        if (action is PairingAction.Show) {
            when (val reply = shell.showPairing(action.code, action.expiresAt, action.label)) {
                is ShellReply.Ok -> {
                    shown = PairingShown(action.code, action.expiresAt, action.label, connection)
                    shownByShell = true
                    // After a successful show, the record in shown makes the later hide owed, so
                    // the flag can be cleared.
                    hideOwed = false
                    log.info("the Shell is showing the Pairing Code")
                    return IDLE
                }
                is ShellReply.Refused -> {
                    // The Shell declines to show Pairing Codes: log it once
                    // and ask again only after a longer wait.
                    shownByShell = false
                    if (!refusedLogged) {
                        refusedLogged = true
                        log.warn(
                            "the Shell does not show Pairing Codes (" + reply.reason +
                                "); the Agent's own enrollment screen is the only place it is shown",
                        )
                    }
                    // Ask again only after 30 seconds, not every two.
                    return REFUSED_RETRY_MILLIS
                }
                is ShellReply.Error -> {
                    shownByShell = false
                    // Cap the Shell's message at 200 characters so one reply cannot flood the log.
                    log.warn("the Shell could not show the Pairing Code: ${reply.message.take(200)}")
                    return RETRY_MILLIS
                }
                is ShellReply.Unavailable -> {
                    shownByShell = false
                    return RETRY_MILLIS
                }
            }
        }
        // Reached only for a Hide: every Show branch and Nothing returned above.
        return when (val reply = shell.hidePairing()) {
            is ShellReply.Ok, is ShellReply.Refused -> {
                // Log only when a code this presenter showed is taken down.
                if (shown != null) log.info("the Shell was told to take the Pairing Code off the screen")
                shown = null
                shownByShell = false
                hideOwed = false
                IDLE
            }
            is ShellReply.Error, is ShellReply.Unavailable -> RETRY_MILLIS
        }
    }

    companion object {
        /** No further pass is owed until something changes. */
        const val IDLE = Long.MAX_VALUE

        /** Wait after a failed delivery, or while pairing without a Shell. */
        const val RETRY_MILLIS = 2_000L

        /** Wait after the Shell refused to show Pairing Codes. */
        const val REFUSED_RETRY_MILLIS = 30_000L
    }
}
