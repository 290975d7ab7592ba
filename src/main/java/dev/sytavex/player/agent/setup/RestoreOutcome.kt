package dev.sytavex.player.agent.setup

/** The answer to a Soft restore request. */
sealed class RestoreOutcome {
    data class Done(val message: String): RestoreOutcome()

    /**
     * reason is a short code such as "storage-failed"; message is the wording for people.
     */
    data class Failed(val reason: String, val message: String): RestoreOutcome()
}
