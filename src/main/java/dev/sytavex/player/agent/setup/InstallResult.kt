package dev.sytavex.player.agent.setup

/**
 * The outcome of one install attempt.
 */
sealed class InstallResult {

    /** The install succeeded. */
    data object Installed : InstallResult()

    /**
     * The install can't go ahead without a person; [reason] is one of the companion's
     * reason values and [message] is text fit to show.
     */
    data class NeedsPerson(
        val reason: String,
        val message: String,
        /** True when an attempt was made; false when it was declined before trying. */
        val attempted: Boolean = true,
    ) : InstallResult() {
        /** Known values for [reason]. */
        companion object {
            /**
             * Each value is a compile-time constant copied into every caller, so changing one
             * needs all users rebuilt. Since reason is a plain String, nothing limits it to these
             * values or checks their spelling.
             */
            const val SOURCE_NOT_ALLOWED = "source-not-allowed"

            const val FIRST_INSTALL = "first-install"

            const val UNANSWERED = "unanswered"

            const val DECLINED = "declined"

            const val CONFIRMATION = "confirmation"

            const val SETUP_INCOMPLETE = "setup-incomplete"

            const val APP_SCAN = "app-scan"

            const val TAKE_OVER = "take-over"

            const val TAKE_BACK = "take-back"

            const val READY = "ready"
        }
    }

    /** A hard error with its reason and message. */
    data class Failed(val reason: String, val message: String) : InstallResult()
}
