/*
 * Serializable message pairing a session id with a seconds limit and a millisecond interval.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

@Serializable
data class LiveViewStart(
    val sessionId: String,
    val maxSeconds: Long,
    val intervalMs: Long,
)
