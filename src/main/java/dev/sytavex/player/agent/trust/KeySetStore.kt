package dev.sytavex.player.agent.trust

import kotlinx.serialization.json.JsonElement

/**
 * Where the agent keeps the signed key set envelope that currently governs it.
 */
interface KeySetStore {
    /** The stored envelope JSON, or null if none has been stored. */
    fun load(): JsonElement?

    fun save(envelope: JsonElement)
}
