package dev.sytavex.player.agent.state

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.util.AtomicFiles
import java.io.File
import java.io.IOException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * One JSON record on disk: load, save, clear, and degrade to "no record" on a bad read.
 *
 * [T] is the record, so the on-disk form is whatever that record's `@Serializable` says it is.
 *
 * Every operation on one instance is serialized against the others.
 */
class RecordFile<T : Any>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val log: AgentLog = AgentLog.None,
) {

    /**
     * One Json instance is shared by every RecordFile, whatever its record type.
     */
    private companion object {
        private val JSON: Json = Json {
            // Tolerate fields this build does not know about.
            ignoreUnknownKeys = true
        }
    }

    /**
     * Null when the record is absent *or unreadable*.
     */
    @Synchronized
    fun load(): T? {
        val bytes = AtomicFiles.read(file) ?: return null
        // decodeToString replaces malformed UTF-8 instead of throwing, so bad bytes fail in
        // decoding.
        return try {
            JSON.decodeFromString(serializer, bytes.decodeToString())
        } catch (_: SerializationException) {
            // An unreadable record is logged and treated as no record rather than thrown.
            log.warn("${file.name} is not readable; ignoring it")
            null
        } catch (_: IllegalArgumentException) {
            log.warn("${file.name} is not readable; ignoring it")
            null
        }
    }

    /**
     * Writes [value]; returns false, after logging, if it could not be written.
     */
    @Synchronized
    fun save(value: T): Boolean = try {
        // Only IOException becomes false; an exception from encoding propagates to the caller.
        val bytes = JSON.encodeToString(serializer, value).encodeToByteArray()
        AtomicFiles.write(file, bytes)
        true
    } catch (e: IOException) {
        // Logged rather than rethrown; callers check the result instead.
        log.warn("${file.name} could not be written", e)
        false
    }

    @Synchronized
    fun clear() {
        AtomicFiles.delete(file)
    }
}
