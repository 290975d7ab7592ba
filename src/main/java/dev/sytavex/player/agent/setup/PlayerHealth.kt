package dev.sytavex.player.agent.setup

/** The Player's health, as the Agent sees it. */
data class PlayerHealth(
    val connected: Boolean,
    val answering: Boolean,
    val presenting: Boolean,
    /** The Player's activity is in front. */
    val inFront: Boolean = false,
    /** The Player's Fence: "up", or "absent". Null: unknown. */
    val fence: String? = null,
) {
    companion object {
        /**
         * The two named fence values; a null fence means unknown, neither of these.
         */
        const val FENCE_UP = "up"

        const val FENCE_ABSENT = "absent"
    }
}
