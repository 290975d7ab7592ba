package dev.sytavex.player.agent.reconcile

import dev.sytavex.schemas.DesiredState

import java.time.LocalTime

object ActivationPolicy {
    /**
     * When [somethingShowing] is false the switch goes at once. Otherwise the decision follows the
     * policy's activation mode, evaluated against [localTime]: `now` goes at once, `when-idle` waits
     * while [visitorSessionActive], and `in-window` goes only inside the maintenance window.
     */
    fun gate(
        policy: DesiredState.Policy,
        somethingShowing: Boolean,
        visitorSessionActive: Boolean,
        localTime: LocalTime,
    ): ActivationGate =
        when {
            // With nothing showing, a switch interrupts no one, so every mode goes at once, even
            // `in-window` with no window set.
            !somethingShowing -> ActivationGate.Go
            policy.activation == DesiredState.Policy.Activation.NOW -> ActivationGate.Go
            policy.activation == DesiredState.Policy.Activation.WHEN_IDLE ->
                if (visitorSessionActive) ActivationGate.WaitForIdle else ActivationGate.Go
            else -> {
                // Any mode other than `now` and `when-idle` lands here and is treated as
                // `in-window`.
                val window = policy.maintenanceWindow
                val start = window?.let { parse(it.start) }
                val end = window?.let { parse(it.end) }
                when {
                    window == null || start == null || end == null -> ActivationGate.NoWindow
                    inside(start, end, localTime) -> ActivationGate.Go
                    else -> ActivationGate.WaitForWindow(millisUntil(start, localTime))
                }
            }
        }

    /**
     * `start == end` is a zero-length window: never inside. A window whose start lies after its end
     * wraps past midnight.
     */
    fun inside(
        start: LocalTime,
        end: LocalTime,
        now: LocalTime,
    ): Boolean =
        when {
            start == end -> false
            // Start inclusive, end exclusive: 09:00–17:00 admits 09:00 but not 17:00, and
            // 22:00–02:00 admits 23:30 and 01:00.
            start < end -> now >= start && now < end
            else -> now >= start || now < end
        }

    /** Milliseconds until [start] next comes round, wrapping to the following day. */
    private fun millisUntil(
        start: LocalTime,
        now: LocalTime,
    ): Long {
        // Start 02:00 and now 23:00 give -75,600,000 ms; adding a day makes 10,800,000 (3 h).
        // Division truncates toward zero, so a start under 1 ms behind also waits a day.
        val millis = (start.toNanoOfDay() - now.toNanoOfDay()) / 1_000_000
        return if (millis > 0L) millis else millis + 86_400_000L
    }

    /** Null on a malformed time: [gate] refuses it whole ([ActivationGate.NoWindow]) rather than guessing an edge. */
    private fun parse(value: String): LocalTime? =
        try {
            LocalTime.parse(value)
        } catch (_: RuntimeException) {
            null
        }
}
