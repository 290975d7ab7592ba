package dev.sytavex.player.agent.transport

/**
 * The sending status of a publication — what [MqttLink.publishAsync] returns.
 *
 * The flags are set by the link's listener once the sending succeeded or failed.
 */
interface Sending {
    /** Sending has been acknowledged by the broker. */
    val done: Boolean

    /** Sending did not succeed. */
    val failed: Boolean
}
