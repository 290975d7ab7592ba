package dev.sytavex.player.agent.kiosk

/**
 * Decides what to do when the Shell stops answering: wait, relaunch it, or stop its package
 * and start it afresh. Each restart doubles the number of relaunches allowed before the next
 * one, up to [MOST_RELAUNCHES_BEFORE_RESTART]; an answer resets everything.
 */
internal class ShellRecovery(
    private val missesBeforeRelaunch: Int = MISSES_BEFORE_RELAUNCH,
    private val relaunchesBeforeRestart: Int = RELAUNCHES_BEFORE_RESTART,
    private val mostRelaunchesBeforeRestart: Int = MOST_RELAUNCHES_BEFORE_RESTART,
) {
    /** What `silent()` asks the watchdog to do. */
    enum class Action { NONE, RELAUNCH, RESTART }

    private var missed = 0
    private var relaunched = 0
    /**
     * This is the number of relaunches allowed before the next restart.
     */
    private var allowed = relaunchesBeforeRestart

    /** The Shell is here: forget every miss, and earn the full allowance back from zero. */
    fun answered() {
        missed = 0
        relaunched = 0
        allowed = relaunchesBeforeRestart
    }

    /**
     * The Shell did not answer. Nothing happens until [missesBeforeRelaunch] misses in a row;
     * then it is relaunched, and once the allowed relaunches are spent it is restarted.
     */
    fun silent(): Action {
        // With the defaults, every second miss acts. Misses 2, 4 and 6 relaunch, miss 8 restarts,
        // and then 6 relaunches are allowed.
        if (++missed < missesBeforeRelaunch) return Action.NONE

        missed = 0
        return if (relaunched < allowed) {
            relaunched++
            Action.RELAUNCH
        } else {
            // Allow twice as many relaunches before the next restart, up to the ceiling.
            relaunched = 0
            // The allowance runs 3, 6, 12, 24, 48 and then stays at 48.
            allowed = (allowed * 2).coerceAtMost(mostRelaunchesBeforeRestart)
            Action.RESTART
        }
    }

    /**
     * Counts relaunches since the last restart or answer, for logging.
     */
    val relaunches: Int
        get() = relaunched

    companion object {
        const val MISSES_BEFORE_RELAUNCH = 2

        const val RELAUNCHES_BEFORE_RESTART = 3

        /** Ceiling for the doubled relaunch allowance. */
        const val MOST_RELAUNCHES_BEFORE_RESTART = 48
    }
}
