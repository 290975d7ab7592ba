package dev.sytavex.player.agent.kiosk

import android.util.Log

/**
 * The Agent's log: each line goes to the system log under [TAG], and to [copy] when one is set.
 */
object KioskLog {
    const val TAG = "UsherAgent"

    /** Receives every line with its level ("info" or "warn"), when set. */
    @Volatile
    var copy: ((level: String, line: String) -> Unit)? = null

    /**
     * Any level other than "info" goes to the system log as a warning.
     */
    private fun log(level: String, message: String) {
        when (level) {
            "info" -> Log.i(TAG, message)
            else -> Log.w(TAG, message)
        }
    }

    fun info(code: String, message: String, details: Map<String, Any?> = emptyMap()) =
        log("info", "$code: $message", details)

    fun refusal(code: String, message: String, details: Map<String, Any?> = emptyMap()) =
        log("warn", "refusal $code: $message", details)

    private fun log(level: String, line: String, details: Map<String, Any?>) {
        // Details follow as space-separated key=value pairs: {cause=a, n=2} gives " cause=a n=2";
        // null values print as null.
        val extra = if (details.isEmpty()) "" else " " + details.entries.joinToString(" ") { "${it.key}=${it.value}" }
        val full = "$line$extra"
        // The system log first, then the copy, if any.
        log(level, full)
        // The volatile field is read once here, so a copy cleared by another thread between check
        // and call cannot be invoked as null.
        copy?.invoke(level, full)
    }
}
