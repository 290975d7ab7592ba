/*
 * Stores the revoked record in the given file by handing each of load, save and clear to one
 * RecordFile built with RevokedRecord's serializer.
 */
package dev.sytavex.player.agent.identity

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.state.RecordFile

import java.io.File

/** The default [RevokedStore], kept in one JSON file. */
class FileRevokedStore(file: File, log: AgentLog = AgentLog.None) : RevokedStore {

    private val record = RecordFile(file, RevokedRecord.serializer(), log)

    override fun load(): RevokedRecord? = record.load()

    /**
     * The parameter named record shadows the field, so the field must be reached as this.record.
     */
    override fun save(record: RevokedRecord): Boolean = this.record.save(record)

    override fun clear() = record.clear()

    companion object {
        const val FILE = "revoked.json"
    }
}
