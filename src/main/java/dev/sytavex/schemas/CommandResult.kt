package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The result of a Command: its status is accepted, rejected, done or failed. */
@Serializable
data class CommandResult(
    val type: String = "command-result",
    val commandId: String,
    val screenId: String,
    val at: String,
    val status: Status,
    val reason: String? = null,
    val message: String? = null,
    val artifactRef: String? = null,
) {
    /**
     * Wire values are the lowercase SerialName strings, so renaming a constant keeps JSON
     * unchanged; editing a SerialName breaks decoding.
     */
    @Serializable
    enum class Status {
        @SerialName("accepted") ACCEPTED,
        @SerialName("rejected") REJECTED,
        @SerialName("done") DONE,
        @SerialName("failed") FAILED,
    }
}
