package dev.sytavex.player.agent.fault

import dev.sytavex.player.agent.AgentClock

/**
 * At most [perMinute] publishes per minute, deduplicated by signature.
 *
 * The dedup window IS the rate window: a signature published within the last
 * minute is held back, and the repeats are counted and reported with the next
 * publish for that signature.
 */
class FaultLimiter(
    private val clock: AgentClock,
    private val perMinute: Int = 6,
) {
    /** Recently published signatures and how often each was offered since. */
    private val seen = LinkedHashMap<String, Seen>()

    /** Publish times inside the current minute, oldest first. */
    private val published = ArrayDeque<Long>()

    @Synchronized
    fun offer(signature: String): Verdict {
        val now = clock.monotonicMillis()
        // A time exactly 60,000 ms old no longer counts against the limit.
        while (published.isNotEmpty() && now - published.first() >= WINDOW_MILLIS) {
            published.removeFirst()
        }
        val previous = seen[signature]
        // Checked before the budget, so repeats of a recent signature never spend a publish.
        if (previous != null && now - previous.publishedAt < WINDOW_MILLIS) {
            previous.heldBack++
            return Verdict.Coalesced
        }
        if (published.size >= perMinute) {
            // over the limit this minute; a later minute takes it
            if (previous != null) {
                previous.heldBack++
            } else {
                // Stamped a full window back, so the next offer is not coalesced and this count of
                // 1 rides along with it.
                remember(signature, Seen(now - WINDOW_MILLIS, heldBack = 1))
            }
            return Verdict.OverLimit
        }
        published.addLast(now)
        val repeats = previous?.heldBack ?: 0
        // re-stamp: the dedup window starts at this publish, not at the first
        seen.remove(signature)
        // Removed above so the entry moves to the newest end and is evicted last.
        remember(signature, Seen(publishedAt = now, heldBack = 0))
        return Verdict.Publish(repeats = repeats)
    }

    private fun remember(signature: String, entry: Seen) {
        // Eviction also drops that signature's held-back count.
        while (seen.size >= MAX_SIGNATURES) {
            seen.remove(seen.keys.first())  // insertion order: the oldest goes
        }
        seen[signature] = entry
    }

    sealed class Verdict {
        /** Publish now; the count of held-back repeats rides along. */
        data class Publish(val repeats: Int) : Verdict()

        /** A publish of this signature is within the last minute; counted instead. */
        object Coalesced : Verdict()

        /** The per-minute budget is spent; counted for a later minute. */
        object OverLimit : Verdict()
    }

    private class Seen(var publishedAt: Long, var heldBack: Int)

    private companion object {
        const val WINDOW_MILLIS = 60_000L

        /** A memory bound on remembered signatures, not a rate bound (the rate
         *  is [perMinute]); the oldest signature is evicted first. */
        const val MAX_SIGNATURES = 64
    }
}
