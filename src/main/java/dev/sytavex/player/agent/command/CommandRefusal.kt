/*
 * A fixed set of kebab-case reason codes for refusing a command, kept as string constants so each
 * reason is spelled in one place.
 */
package dev.sytavex.player.agent.command

/** Closed refusal reasons for a command. */
object CommandRefusal {
    const val MALFORMED = "malformed"
    const val SCHEMA_INVALID = "schema-invalid"
    const val WRONG_KEY = "wrong-key"
    const val EXPIRED = "expired"
    const val REPLAYED = "replayed"
    const val WRONG_SCREEN = "wrong-screen"
    const val UNKNOWN_COMMAND = "unknown-command"
    const val NOT_SUPPORTED = "not-supported"
    const val INVALID_ARGS = "invalid-args"
    const val CAPABILITY_MISSING = "capability-missing"
}
