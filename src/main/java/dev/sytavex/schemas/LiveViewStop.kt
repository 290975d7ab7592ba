/*
 * Serializable message that carries only the id of a session.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

@Serializable
data class LiveViewStop(
    val sessionId: String,
)
