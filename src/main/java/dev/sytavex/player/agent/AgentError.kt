package dev.sytavex.player.agent

/**
 * The last problem the agent met. [code] is a key of enroll/ClientProblems or `network`; [at] is in
 * the [Rfc3339.format] form.
 */
data class AgentError(val code: String, val message: String, val at: String)
