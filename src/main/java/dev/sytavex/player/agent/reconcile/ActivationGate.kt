package dev.sytavex.player.agent.reconcile

/**
 * Whether a version may go live now. [Go] switches at once; [WaitForIdle] and
 * [WaitForWindow] defer the switch until their condition holds. [NoWindow] is
 * the refusal: `in-window` activation without a usable maintenance window.
 */
sealed class ActivationGate {
    data object Go : ActivationGate()

    data object NoWindow : ActivationGate()

    data object WaitForIdle : ActivationGate()

    /**
     * Always above zero and at most one day; a start equal to the current time counts as a full
     * day away.
     */
    data class WaitForWindow(val millisUntilOpen: Long) : ActivationGate()
}
