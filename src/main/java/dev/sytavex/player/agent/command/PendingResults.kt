package dev.sytavex.player.agent.command

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.state.RecordFile
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * The pending command result store: a FIFO queue of results waiting for
 * delivery.
 *
 * Bounded at [MAX]: when the cap would be exceeded the oldest entries are
 * removed. The list is persisted to a [RecordFile] on every change.
 */
class PendingResults(
    file: File,
    log: AgentLog = AgentLog.None,
) {
    private val record = RecordFile(file, ListSerializer(PendingResult.serializer()), log)

    // Cached copy; null until first loaded. Only touched under the lock.
    private var cached: MutableList<PendingResult>? = null

    private fun list(): MutableList<PendingResult> =
        cached ?: (record.load()?.toMutableList() ?: mutableListOf()).also { cached = it }

    /** All pending results, oldest first. */
    @Synchronized
    fun all(): List<PendingResult> = list().toList()

    @Synchronized
    fun has(commandId: String): Boolean = list().any { it.commandId == commandId }

    /**
     * Queues a result, replacing any pending one with the same commandId. Persists.
     * @return whether the record was saved.
     */
    @Synchronized
    fun add(result: PendingResult): Boolean {
        val current = list()
        // Removing the old entry first keeps each commandId at most once, and moves a re-added
        // result to the newest end.
        current.removeAll { it.commandId == result.commandId }
        current.add(result)
        // Bounded: drop the oldest entries past the cap.
        while (current.size > MAX) {
            // Index 0 is the oldest entry, so with MAX 64 the 65th distinct result pushes out the
            // first one queued.
            current.removeAt(0)
        }
        return record.save(current)
    }

    /**
     * Removes the result for [commandId] and persists the change; the record
     * is cleared when nothing is left.
     */
    @Synchronized
    fun remove(commandId: String) {
        val current = list()
        // If nothing matched, the record is left unwritten.
        if (!current.removeAll { it.commandId == commandId }) return
        if (current.isEmpty()) record.clear() else record.save(current)
    }

    companion object {
        /** Cap for queued command results. */
        const val MAX = 64
    }
}
