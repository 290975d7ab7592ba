package dev.sytavex.player.agent.command

/**
 * Work the agent performs for a parsed command.
 */
sealed class CommandWork {
    object Screenshot : CommandWork()
    /**
     * Nothing here checks that fromMillis precedes toMillis.
     */
    data class CaptureUpload(val fromMillis: Long, val toMillis: Long) : CommandWork()
    object PresentationReload : CommandWork()
    object SoftRestore : CommandWork()
    data class Reboot(val force: Boolean) : CommandWork()
    /**
     * Live view commands share a session id; only the start carries a sampling interval.
     */
    data class LiveViewStart(val sessionId: String, val maxSeconds: Long, val intervalMillis: Long) : CommandWork()
    data class LiveViewContinue(val sessionId: String, val maxSeconds: Long) : CommandWork()
    data class LiveViewStop(val sessionId: String) : CommandWork()
    /** Collect player logs for the given time range. */
    data class LogsCollect(val fromMillis: Long, val toMillis: Long) : CommandWork()
}
