package dev.sytavex.player.agent.setup

import dev.sytavex.player.agent.AgentClock
import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.Rfc3339
import dev.sytavex.player.agent.reconcile.FaultSink
import dev.sytavex.schemas.ReportedState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The keyguard watchdog. A lock screen showing in front of the Shell is a fault, surfaced
 * with what the person must do to free the screen when the Agent is not the Device Owner.
 *
 * A single locked reading must not alarm: the fault needs [GRACE_MILLIS] of continuous
 * locked readings.
 */
internal class KeyguardWatch(
    private val locked: () -> Boolean,
    private val shellInFront: () -> Boolean,
    private val deviceOwner: () -> Boolean,
    private val faults: FaultSink,
    private val clock: AgentClock,
    private val log: AgentLog = AgentLog.None,
) {
    /** The Fault to report while the screen is locked, null otherwise. */
    @Volatile
    var error: ReportedState.ReportedError? = null
        private set

    /** When the current locked streak began; null while the screen is interactive. */
    private var since: Long? = null

    /** Called whenever the error changes. */
    @Volatile
    var onChanged: () -> Unit = {}

    /**
     * One poll. Returns how long to wait before polling again: quick while a streak builds, at
     * the idle rate otherwise.
     */
    fun step(): Long {
        // Only RuntimeException is caught, and shellInFront() is read only when the screen reads
        // locked.
        val isLocked = try {
            // A Host reading that throws reads as "not locked".
            locked() && !shellInFront()
        } catch (_: RuntimeException) {
            false
        }
        if (!isLocked) {
            // Any unlocked reading ends the streak, so the grace period restarts from the next
            // locked reading.
            since = null
            if (error != null) {
                log.info("the lock screen is no longer in front of the Shell")
                error = null
                onChanged()
            }
            return POLL_MILLIS
        }
        val now = clock.monotonicMillis()
        // The first locked reading starts the streak; the monotonic clock keeps wall-clock changes
        // from shortening or stretching the grace.
        val from = since ?: now.also { since = it }
        // The error == null guard raises the fault once per streak, not on every poll.
        if (error == null && now - from >= GRACE_MILLIS) {
            val managed = deviceOwner()
            val message = if (managed) {
                "The lock screen is showing in front of the Shell although the Agent is the Device Owner. Nothing is visible on this Screen."
            } else {
                "The lock screen is showing in front of the Shell. This Screen is not managed (the Agent is not the Device Owner), so the Player cannot dismiss it: unlock the Screen and remove its screen lock. Nothing is visible on this Screen until then."
            }
            log.warn("the lock screen is in front of the Shell" + (if (managed) "" else " and the Agent is not the Device Owner"))
            error = ReportedState.ReportedError(
                CODE,
                message,
                Rfc3339.format(clock.wallMillis()),
            )
            faults.raise(CODE, buildJsonObject { put("deviceOwner", managed) }, null)
            onChanged()
        }
        // While a streak builds, polls come every 2 s, so a streak starting at 0 is reported at
        // about 10 s rather than 15 s.
        return if (error == null) QUICK_MILLIS else POLL_MILLIS
    }

    companion object {
        /** The fault code. */
        const val CODE = "keyguard-showing"

        /** How long the screen must stay locked before it is a fault. */
        const val GRACE_MILLIS = 10_000L
        private const val POLL_MILLIS = 15_000L
        private const val QUICK_MILLIS = 2_000L
    }
}
