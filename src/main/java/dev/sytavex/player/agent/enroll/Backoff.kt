package dev.sytavex.player.agent.enroll

import java.util.concurrent.ThreadLocalRandom

/**
 * The reconnect backoff: exponential, jittered, bounded.
 */
class Backoff(
    private val baseMillis: Long = 1_000,
    private val capMillis: Long = 60_000,
    private val random: (Long) -> Long = { ceiling -> ThreadLocalRandom.current().nextLong(ceiling + 1) },
) {
    init {
        // A base of zero would never grow, and a base above the cap would exceed it.
        require(baseMillis in 1..capMillis) { "base must be between 1 and the cap" }
    }

    private var attempt = 0

    /** The wait ceiling for [attempt]: base·2^attempt capped at capMillis (doubling stops early). */
    fun ceilingMillis(attempt: Int): Long {
        var ceiling = baseMillis
        repeat(attempt.coerceAtLeast(0)) {
            if (ceiling >= capMillis) return capMillis
            // Comparing with capMillis / 2 keeps doubling from overflowing. With the defaults,
            // ceilings run 1000, 2000, …, 32000, then 60000.
            ceiling = if (ceiling > capMillis / 2) capMillis else ceiling * 2
        }
        return ceiling.coerceAtMost(capMillis)
    }

    /** The next wait, advancing the exponent. */
    fun nextDelayMillis(): Long {
        val ceiling = ceilingMillis(attempt)
        // Stops counting once capped, so attempt cannot overflow.
        if (ceiling < capMillis) attempt++
        return random(ceiling).coerceIn(0, ceiling)
    }

    fun reset() {
        attempt = 0
    }
}
