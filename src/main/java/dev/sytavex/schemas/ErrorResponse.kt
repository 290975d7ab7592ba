/*
 * Serializable error reply carrying a code, message and request id, plus an optional retry delay,
 * per-field messages, a detail map and signed envelopes.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Properties with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class ErrorResponse(
    val type: String = "error",
    val code: String,
    val message: String,
    val requestId: String,
    val retryAfterSeconds: Long? = null,
    val fields: List<FieldsItem>? = null,
    val detail: Map<String, JsonElement>? = null,
    val revocation: SignedEnvelope? = null,
    val keySet: SignedEnvelope? = null,
) {
    @Serializable
    data class FieldsItem(val path: String, val message: String)
}
