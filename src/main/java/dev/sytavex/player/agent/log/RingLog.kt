/*
 * Forwards each info or warn call to the primary log first, then appends it to the ring file
 * tagged "info" or "warn", where it is scrubbed and truncated.
 */
package dev.sytavex.player.agent.log

import dev.sytavex.player.agent.AgentLog

/**
 * Writes each line twice — to [primary], and to the ring file.
 */
class RingLog(
    private val primary: AgentLog,
    private val ring: AgentLogRing,
) : AgentLog {

    override fun info(message: String) {
        primary.info(message)
        ring.append("info", message)
    }

    override fun warn(message: String, cause: Throwable?) {
        primary.warn(message, cause)
        // The ring takes only text, so a cause is folded in as its class name and message, e.g.
        // "save failed (IOException: no detail)" when the cause has no message.
        ring.append(
            "warn",
            if (cause == null) message
            else "$message (${cause.javaClass.simpleName}: ${cause.message ?: "no detail"})",
        )
    }
}
