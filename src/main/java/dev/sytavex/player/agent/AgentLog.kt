package dev.sytavex.player.agent

/**
 * Where the agent's own lines go. [warn]'s cause defaults to none, so most calls pass a message only.
 */
interface AgentLog {
    fun info(message: String)

    fun warn(message: String, cause: Throwable? = null)

    /** Drops every line: the default for classes built without a log. */
    object None : AgentLog {
        override fun info(message: String) = Unit

        override fun warn(message: String, cause: Throwable?) = Unit
    }
}
