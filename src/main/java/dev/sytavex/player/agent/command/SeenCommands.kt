package dev.sytavex.player.agent.command

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.state.RecordFile
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * The record of signed Commands already accepted, so one is never acted on twice.
 *
 * Once accepted an identifier is remembered until the Command's own expiry plus a
 * margin. The list is bounded: when full, the nearest expiry is forgotten.
 */
public class SeenCommands(
    file: File,
    private val log: AgentLog = AgentLog.None,
    private val capacity: Int = 4096,
) {
    private val record = RecordFile(file, ListSerializer(SeenCommand.serializer()), log)
    private var loaded: MutableMap<String, Long>? = null

    /** Whether this identifier was already accepted. */
    @Synchronized
    public fun contains(id: String): Boolean = id in entries()

    /**
     * Remember an identifier until [expiresAtMillis], and persist. Returns whether the
     * new record was written; when it was not, the identifier is not remembered either.
     */
    @Synchronized
    public fun add(id: String, expiresAtMillis: Long, nowMillis: Long): Boolean {
        val entries = entries()
        // An entry is kept for MARGIN_MILLIS after its own expiry, so an identifier expiring at
        // 1,000,000 ms is dropped only once now passes 1,600,000 ms.
        entries.entries.removeAll { (_, expires) -> expires + MARGIN_MILLIS < nowMillis }
        // Using >= leaves one free slot for the new identifier. The break ends the loop once the
        // map is empty, which happens when capacity is zero or less.
        while (entries.size >= capacity) {
            val oldest = entries.entries.minByOrNull { it.value } ?: break
            entries.remove(oldest.key)
            log.warn("the list of seen Commands is full; forgot ${oldest.key}")
        }
        entries[id] = expiresAtMillis
        val written = record.save(entries.map { (key, expires) -> SeenCommand(key, expires) })
        // Take the identifier back out so the in-memory map never claims an identifier that the
        // file does not hold.
        if (!written) entries.remove(id)
        return written
    }

    private fun entries(): MutableMap<String, Long> {
        // The file is read once. After that, the map in memory is the only copy consulted.
        loaded?.let { return it }
        val fresh = LinkedHashMap<String, Long>()
        record.load()?.forEach { seen -> fresh[seen.id] = seen.expiresAtMillis }
        loaded = fresh
        return fresh
    }

    public companion object {
        public const val MARGIN_MILLIS: Long = 10L * 60 * 1000
    }
}
