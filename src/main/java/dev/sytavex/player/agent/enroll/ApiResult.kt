package dev.sytavex.player.agent.enroll

import kotlinx.serialization.json.JsonElement

/** Outcome of one controller call. */
sealed interface ApiResult<out T> {
    /**
     * Refused and Failed are ApiResult<Nothing>, so the out variance lets either stand for any
     * ApiResult<T>.
     */
    data class Ok<T>(val value: T) : ApiResult<T>

    /** A structured problem answered by the controller. */
    data class Refused(
        val status: Int,
        val code: String,
        val message: String,
        val retryAfterSeconds: Long? = null,
        /** The revocation bundle carried by the problem, else null. */
        val revocation: JsonElement? = null,
        /** The key set bundle carried by the problem, else null. */
        val keySet: JsonElement? = null,
    ) : ApiResult<Nothing>

    /** A client/IO-level failure. */
    data class Failed(val code: String, val message: String) : ApiResult<Nothing>
}
