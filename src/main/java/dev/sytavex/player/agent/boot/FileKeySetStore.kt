/*
 * Stores the key set as one JSON file: load parses it on first call and caches the result, while
 * save writes the file and replaces the cache. Both methods synchronize on the instance, which
 * also guards the lazy getter.
 */
package dev.sytavex.player.agent.boot

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.trust.KeySetStore
import dev.sytavex.player.agent.util.AtomicFiles

import java.io.File
import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The key set, stored whole as a JSON envelope.
 */
class FileKeySetStore(
    private val file: File,
    private val log: AgentLog = AgentLog.None,
) : KeySetStore {

    /** Read once and held. */
    private var cached: JsonElement? = null
        get() {
            // The loaded flag, not a null check, marks the read as done, so a missing or
            // unparseable file yields null once without being reread.
            if (!loaded) {
                loaded = true
                field = AtomicFiles.read(file)?.let {
                    try {
                        Json.parseToJsonElement(it.toString(Charsets.UTF_8))
                    } catch (_: SerializationException) {
                        log.warn("${file.name} is not readable; ignoring it")
                        null
                    } catch (_: IllegalArgumentException) {
                        log.warn("${file.name} is not readable; ignoring it")
                        null
                    }
                }
            }
            return field
        }
    private var loaded = false

    @Synchronized
    override fun load(): JsonElement? = cached

    @Synchronized
    override fun save(envelope: JsonElement) {
        try {
            AtomicFiles.write(file, envelope.toString().toByteArray(Charsets.UTF_8))
        } catch (e: IOException) {
            log.warn("the key set could not be stored", e)
        }
        // The cache updates even after an IOException, so later loads return the new envelope
        // though the file may still hold the old one.
        cached = envelope
        loaded = true
    }
}
