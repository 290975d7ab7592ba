/*
 * Holds one command's id, screen id, name, JSON arguments, and issue and expiry times.
 */
package dev.sytavex.player.agent.command

import kotlinx.serialization.json.JsonObject

class ParsedCommand(
    val id: String,
    val screenId: String,
    val name: String,
    val args: JsonObject,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
)
