/*
 * Serializable bridge reply; its error code enum travels as the kebab-case strings set by
 * SerialName.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Bridge reply identified by [id], carrying an optional [result] and an
 * optional [error].
 */
@Serializable
data class BridgeResponse(
    val id: Long,
    val result: JsonElement? = null,
    val error: BridgeError? = null,
) {
    /**
     * Both fields lack defaults, so an error object missing either fails to decode.
     */
    @Serializable
    data class BridgeError(
        val code: Code,
        val message: String,
    ) {
        @Serializable
        enum class Code {
            /**
             * Under default Json settings, an unknown code string fails decoding rather than
             * falling back.
             */
            @SerialName("not-supported") NOT_SUPPORTED,
            @SerialName("not-granted") NOT_GRANTED,
            @SerialName("invalid-params") INVALID_PARAMS,
            @SerialName("rate-limited") RATE_LIMITED,
            @SerialName("unavailable") UNAVAILABLE,
        }
    }
}
