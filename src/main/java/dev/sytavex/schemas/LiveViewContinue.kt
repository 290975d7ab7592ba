/*
 * Serializable message pairing a session id with a whole-number maxSeconds value.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

@Serializable
data class LiveViewContinue (
    val sessionId: String,
    val maxSeconds: Long
)
