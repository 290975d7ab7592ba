package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.AgentClock

/**
 * A single Store install the operator has just asked for.
 *
 * [holds] is asked fresh each time: the gate's window and the screen in front
 * are re-checked, not relied on from when the permit was given.
 */
class InstallPermit private constructor(
    val packageName: String,
    private val gate: Gate,
) {

    /**
     * A permit covers only the package it was given for, and only while its own gate is open now.
     */
    fun holds(packageName: String): Boolean =
        packageName == this.packageName && gate.open()

    /**
     * Whether a tap on the agent's own screen currently opens the way to an
     * install, and for which release.
     */
    class Gate(
        private val clock: AgentClock,
        private val screenInFront: () -> Boolean,
    ) {
        @Volatile
        private var release: String? = null

        @Volatile
        private var until: Long = 0

        /**
         * The operator touched the agent.  Opens the window for [waiting]'s
         * release only, and only if the agent's own screen is in front.
         */
        fun tapped(waiting: String) {
            // A tap made while another screen is in front changes nothing, so any earlier release
            // and window stay as they were.
            if (!screenInFront()) return
            release = waiting
            // Example: a tap at 1_000 keeps the gate open until 121_000.
            until = clock.monotonicMillis() + WINDOW_MILLIS
        }

        // The check uses <, so at exactly until the gate is already closed.
        internal fun open(): Boolean {
            // Both the window and the screen in front have to hold.
            return clock.monotonicMillis() < until && screenInFront()
        }

        /**
         * A permit for [packageName], while [forRelease] is still the release
         * the operator tapped for and the window is open.
         */
        fun permit(packageName: String, forRelease: String): InstallPermit? {
            if (packageName !in PlayerPackages.ALL) return null
            // After close() the release is null, so no release string matches and no permit is
            // given.
            if (forRelease != release) return null
            if (!open()) return null
            return InstallPermit(packageName, this)
        }

        /** The permit was seen through: extend the window again. */
        fun seenThrough(permit: InstallPermit) {
            // Permits from another gate are ignored. After close() the window is not reopened.
            if (permit.gate === this && release != null) {
                until = clock.monotonicMillis() + WINDOW_MILLIS
            }
        }

        /** The operator left without answering: the window closes. */
        fun left() {
            // The release is kept and only the window closes.
            until = 0
        }

        /** Nothing is waiting any more: the window closes and the release is forgotten. */
        fun close() {
            until = 0
            release = null
        }
    }

    companion object {
        /** How long a tap keeps the gate open. */
        const val WINDOW_MILLIS = 2 * 60_000L
    }
}
