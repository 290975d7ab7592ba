package dev.sytavex.player.agent.ipc

/**
 * The shell's reply to an IPC call.
 */
sealed class ShellReply<out T> {
    /** The shell did the thing, or had the fact. */
    data class Ok<T>(val value: T) : ShellReply<T>()

    /** The shell cannot provide this. */
    data class Unavailable(val reason: String) : ShellReply<Nothing>()

    /** The call was refused locally, e.g. because it is not on the allowlist. */
    data class Refused(val reason: String) : ShellReply<Nothing>()

    /** The shell performed the action and it failed. */
    data class Error(val message: String) : ShellReply<Nothing>()
}
