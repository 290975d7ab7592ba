/*
 * Models a capture bundle index for kotlinx.serialization as one top-level record holding nested
 * frame, log and optional pause records. Enums use @SerialName so their serialized form is
 * lowercase text, and properties with defaults may be absent from input.
 */
package dev.sytavex.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Index document of a capture bundle: the frame and log lists, the freeze descriptor and the
 * pause windows.
 */
@Serializable
data class CaptureIndex(
    val type: String = "capture-bundle",
    val v: Long = 1,
    val screenId: String? = null,
    val from: String,
    val to: String,
    val frozen: Boolean,
    val reason: Reason? = null,
    val frames: List<Frame>,
    val pauses: List<Pause>? = null,
    val logs: List<Log>,
) {
    /**
     * One frame entry, with its file, timestamp string, pixel size and byte count; masked decodes
     * to null when the key is missing.
     */
    @Serializable
    data class Frame(
        val file: String,
        val at: String,
        val width: Long,
        val height: Long,
        val bytes: Long,
        val masked: Long? = null,
    )

    @Serializable
    data class Log(
        val file: String,
        val source: Source,
        val bytes: Long,
    ) {
        @Serializable
        enum class Source {
            @SerialName("agent")
            AGENT,

            @SerialName("shell")
            SHELL,

            @SerialName("system")
            SYSTEM,
        }
    }

    /**
     * A pause window between the from and to strings; endedBy stays null when the input gives no
     * value.
     */
    @Serializable
    data class Pause(
        val from: String,
        val to: String,
        val reason: String? = null,
        val endedBy: EndedBy? = null,
    ) {
        @Serializable
        enum class EndedBy {
            @SerialName("resume")
            RESUME,

            /**
             * Decoding accepts only the hyphenated serial name, not the constant name TIME_LIMIT.
             */
            @SerialName("time-limit")
            TIME_LIMIT,

            @SerialName("reload")
            RELOAD,
        }
    }

    @Serializable
    enum class Reason {
        @SerialName("command")
        COMMAND,

        @SerialName("fault")
        FAULT,
    }
}
