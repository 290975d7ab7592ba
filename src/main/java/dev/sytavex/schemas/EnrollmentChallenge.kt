/*
 * Serializable challenge message with a fixed default type tag, carrying the challenge and its
 * expiry as plain strings.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentChallenge(
    val type: String = "enrollment-challenge",
    val challenge: String,
    val expiresAt: String,
)
