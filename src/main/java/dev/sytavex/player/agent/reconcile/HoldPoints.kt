package dev.sytavex.player.agent.reconcile

/**
 * Pause points along a package switch; [None] holds nowhere.
 */
fun interface HoldPoints {
    /** Called on reaching [point]; answers whether a hold applies there. */
    fun at(point: String): Boolean

    companion object {
        const val DOWNLOAD = "download"
        const val STAGING = "staging"
        const val BEFORE_SWITCH = "before-switch"
        const val AFTER_SWITCH = "after-switch"
        /**
         * [at] accepts any string, so a point outside this set is not rejected.
         */
        val ALL = setOf(DOWNLOAD, STAGING, BEFORE_SWITCH, AFTER_SWITCH)
    }

    /**
     * Answers false at every point, so a switch with [None] never pauses.
     */
    object None : HoldPoints {
        override fun at(point: String): Boolean = false
    }
}
