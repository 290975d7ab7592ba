package dev.sytavex.player.agent.enroll

/**
 * A customer-facing problem: its code, the message resource, the checks to try, and an optional
 * follow-up message resource.
 */
data class ClientProblem(val code: String, val message: Int, val checks: List<Int> = emptyList(), val afterwards: Int? = null)
