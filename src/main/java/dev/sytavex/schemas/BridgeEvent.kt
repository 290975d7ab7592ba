/*
 * Defines the serializable bridge event envelope: a version defaulting to 1, an event kind, and a
 * JSON object payload.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Bridge event envelope: the [event] kind and its [data] payload.
 */
@Serializable
public data class BridgeEvent(
    public val v: Long = 1L,
    public val event: Event,
    public val data: JsonObject,
) {
    @Serializable
    public enum class Event {
        @SerialName("context.change") CONTEXT_CHANGE,
        @SerialName("lifecycle.updatePending") LIFECYCLE_UPDATEPENDING,
        @SerialName("lifecycle.suspend") LIFECYCLE_SUSPEND,
        @SerialName("lifecycle.resume") LIFECYCLE_RESUME,
        @SerialName("network.change") NETWORK_CHANGE,
    }
}
