package dev.sytavex.player.agent.fault

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A collected fault awaiting upload. Module-internal.
 *
 * Every fault carries an [uploadId]. [captureRef] is set only when the fault has a replay capture.
 * [published] records whether the entry has been published.
 */
@Serializable
internal data class QueuedFault(
    val id: String,
    val atMillis: Long,
    val kind: String,
    val packageId: String? = null,
    val packageVersion: String? = null,
    /** Kind-specific detail. */
    val detail: JsonObject? = null,
    val fromShell: Boolean = false,
    /** Always-present upload token id. */
    val uploadId: String,
    /** Whether the capture attempt has been made. */
    val captureTried: Boolean = false,
    /** Set when a replay capture exists for this fault; null = no-replay fault. */
    val captureRef: String? = null,
    /** Whether the entry publish has completed. */
    val published: Boolean = false,
    /** Number of upload retries so far. */
    val uploadRetries: Int = 0,
    /** Replay session recorded for this fault, if any. */
    val replaySessionId: String? = null,
)
