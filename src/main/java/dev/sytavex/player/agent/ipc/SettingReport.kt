package dev.sytavex.player.agent.ipc

/**
 * The outcome of applying a setting: applied, unsupported or failed, with an optional message.
 * The messages of unsupported and failed reports are capped at 300 characters.
 */
data class SettingReport(val status: String, val message: String? = null) {
    companion object {
        const val APPLIED = "applied"
        const val UNSUPPORTED = "unsupported"
        const val FAILED = "failed"
        /**
         * These are the three statuses a report may carry.
         */
        val STATUSES = setOf(APPLIED, UNSUPPORTED, FAILED)

        /** Applied, with no message. */
        val applied = SettingReport(APPLIED)
        /**
         * A 500-character message keeps its first 300. Applied never carries a message.
         */
        fun unsupported(message: String) = SettingReport(UNSUPPORTED, message.take(300))
        fun failed(message: String) = SettingReport(FAILED, message.take(300))
    }
}
