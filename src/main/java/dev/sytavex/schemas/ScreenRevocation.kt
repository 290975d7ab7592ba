/*
 * Serializable record holding a screen ID, key fingerprint and two timestamps as strings.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable

/**
 * Default kotlinx Json omits the defaulted type field on encode unless encodeDefaults is set.
 */
@Serializable
data class ScreenRevocation(
    val type: String = "screen-revocation",
    val screenId: String,
    val keyFingerprint: String,
    val revokedAt: String,
    val issuedAt: String,
)
