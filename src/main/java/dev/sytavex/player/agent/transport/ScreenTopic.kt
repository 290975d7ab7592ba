package dev.sytavex.player.agent.transport

/**
 * The topic leaves of a Screen under `usher/v1/screens/{screenId}/`, with QoS and
 * retain flag per leaf.
 *
 * Everything except the heartbeat goes with QoS 1.
 */
enum class ScreenTopic(
    /** The leaf under `{screenId}/`. */
    val leaf: String,
    val qos: Int,
    val retained: Boolean,
    /** `true`: a topic the broker delivers to the agent, not one the agent publishes. */
    val inbound: Boolean = false,
) {
    /** `presence` (retained, QoS 1). */
    PRESENCE("presence", qos = 1, retained = true),

    /** `reported` — the current state (retained, QoS 1). */
    REPORTED("reported", qos = 1, retained = true),

    /** `heartbeat` — telemetry, unguaranteed (QoS 0, not retained). */
    HEARTBEAT("heartbeat", qos = 0, retained = false),

    /** `command-results` — the command results (QoS 1, not retained). */
    COMMAND_RESULTS("command-results", qos = 1, retained = false),

    /** `faults` — fault reports (QoS 1, not retained). */
    FAULTS("faults", qos = 1, retained = false),

    /** `live` — the live state (QoS 1, not retained). */
    LIVE("live", qos = 1, retained = false),

    // region Incoming

    /** `desired` — the desired state (QoS 1, retained). */
    DESIRED("desired", qos = 1, retained = true, inbound = true),

    /** `commands` — incoming commands (QoS 1, not retained). */
    COMMANDS("commands", qos = 1, retained = false, inbound = true),

    // endregion
}
