package dev.sytavex.player.agent.kiosk

/**
 * The exempt list's shape, as a pure function.
 *
 * Every installed package is exempt from the always-on VPN's lockdown except the Shell and the
 * Fence itself.
 */
object FenceExempt {
    /**
     * A LinkedHashSet keeps the installed order and drops duplicates; for example [a, shell, a,
     * fence] gives {a}.
     */
    fun of(installed: Iterable<String>): Set<String> =
        installed.filterTo(LinkedHashSet()) { it != "dev.sytavex.player.shell" && it != "dev.sytavex.player.fence" }

    /** Whether the exempt list still names exactly what is installed; an absent list matches nothing. */
    fun current(applied: Collection<String>?, installed: Iterable<String>): Boolean =
        applied != null && "dev.sytavex.player.shell" !in applied &&
            applied.toSet() == FenceExempt.of(installed)
}
