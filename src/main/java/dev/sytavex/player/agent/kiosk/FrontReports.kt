package dev.sytavex.player.agent.kiosk

/**
 * Tracks the Session's footing as it is reported, and whether a look at it is already pending.
 */
class FrontReports {
    /** The last footing reported: `true` in front, `false` not in front, `null` no Session. */
    private var inFront: Boolean? = null
    /**
     * Set by the first not-in-front report and cleared only by look, so a run of such reports asks
     * for a single look.
     */
    private var lookPending = false

    /**
     * Records the footing. True when it is not in front and no look is pending yet — a look
     * should then be asked for.
     */
    fun reported(resumed: Boolean): Boolean {
        inFront = resumed
        return if (!resumed && !lookPending) {
            lookPending = true
            true
        } else {
            false
        }
    }

    /** Clears the pending look; true when the last footing reported was not in front. */
    fun look(): Boolean {
        lookPending = false
        // After gone, inFront is null, so the look returns false.
        return inFront == false
    }

    /** The Session is gone: no footing is known any more. */
    fun gone() {
        inFront = null
    }
}
