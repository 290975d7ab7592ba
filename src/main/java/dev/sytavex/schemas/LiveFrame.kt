/*
 * Serializable message carrying one frame of a live session, with its sequence number, size,
 * content type, capture state and data string.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveFrame(
    val type: String = "live-frame",
    val sessionId: String,
    val seq: Long,
    val at: String,
    val width: Long,
    val height: Long,
    val contentType: String = "image/jpeg",
    val capture: Capture,
    val data: String
) {
    /**
     * Capture values are written in serialized form as the lowercase strings ok, masked and
     * paused.
     */
    @Serializable
    enum class Capture {
        @SerialName("ok")
        OK,

        @SerialName("masked")
        MASKED,

        @SerialName("paused")
        PAUSED
    }
}
