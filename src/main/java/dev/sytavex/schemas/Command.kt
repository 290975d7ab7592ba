/*
 * Serializable command for one screen, carrying free-form JSON arguments and issue and expiry
 * times as strings.
 */
package dev.sytavex.schemas

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * kotlinx leaves out the default type value when encoding unless encodeDefaults is set.
 */
@Serializable
data class Command(
    val type: String = "command",
    val id: String,
    val screenId: String,
    val name: String,
    val args: JsonObject,  // arbitrary
    val issuedAt: String,
    val expiresAt: String
)
