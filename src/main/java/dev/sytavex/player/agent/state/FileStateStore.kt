package dev.sytavex.player.agent.state

import dev.sytavex.player.agent.AgentLog
import dev.sytavex.player.agent.util.AtomicFiles
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * [StateStore] backed by small files inside an [AgentFiles] root.
 *
 * The high-water version lives under `keep/`; everything else lives under `state/`.
 *
 * Every operation is [synchronized] on this instance, so calls from different threads on one store never interleave.
 */
class FileStateStore(
    private val files: AgentFiles,

    /**
     * How an unreadable record is reported - see [AgentLog]. Optional; by default nothing is reported.
     */
    private val log: AgentLog = AgentLog.None,
) : StateStore {

    private val json: Json = Json {
        // Tolerate fields the server adds later.
        ignoreUnknownKeys = true
    }

    /**
     * MAX_ENVELOPE_BYTES is 262144 = 256 × 1024 bytes, i.e. 256 KiB.
     */
    companion object {
        /**
         * Upper bound, in bytes, on the stored desired envelope that [loadDesired] will read.
         */
        const val MAX_ENVELOPE_BYTES = 262144L
    }

    // keep/ for the high-water mark.
    private val highWaterFile = File(files.keep, "desired-version.json")

    // state/ for the rest.
    private val desiredFile = File(files.state, "desired.envelope")
    private val appliedFile = File(files.state, "applied.json")
    private val failedFile = File(files.state, "failed.json")
    private val stageFile = File(files.state, "stage.json")

    @Synchronized
    override fun highWater(screenId: String): Long {
        // An absent or unreadable record reads as version 0.
        val record = read(highWaterFile, HighWater.serializer()) ?: return 0L
        // A counter recorded for a different screen does not count for this one.
        if (record.screenId != screenId) return 0L
        return record.version
    }

    /**
     * The two-argument overload replaces the whole record, so any payload hash saved earlier is
     * dropped because payloadSha256 defaults to null.
     */
    @Synchronized
    override fun saveHighWater(screenId: String, version: Long) = write(highWaterFile, HighWater.serializer(), HighWater(screenId, version))

    @Synchronized
    override fun highWaterPayload(screenId: String): String? {
        // Null both when there is no usable record for this screen and when the record carries no
        // payload hash.
        val record = read(highWaterFile, HighWater.serializer()) ?: return null
        // Scoped exactly like [highWater]: a payload recorded for a different screen is not ours to return.
        if (record.screenId != screenId) return null
        return record.payloadSha256
    }

    @Synchronized
    override fun saveHighWater(screenId: String, version: Long, payloadSha256: String) =
        write(highWaterFile, HighWater.serializer(), HighWater(screenId, version, payloadSha256))

    /**
     * Only the envelope read is bounded; the JSON records use read() with no maxBytes.
     */
    @Synchronized
    override fun loadDesired(): ByteArray? =
        AtomicFiles.read(desiredFile, maxBytes = MAX_ENVELOPE_BYTES)

    @Synchronized
    override fun saveDesired(envelope: ByteArray) = AtomicFiles.write(desiredFile, envelope)

    @Synchronized
    override fun clearDesired() {
        AtomicFiles.delete(desiredFile)
    }

    @Synchronized
    override fun loadApplied(): AppliedRecord? = read(appliedFile, AppliedRecord.serializer())

    @Synchronized
    override fun saveApplied(record: AppliedRecord) = write(appliedFile, AppliedRecord.serializer(), record)

    @Synchronized
    override fun loadFailed(): FailedRecord? = read(failedFile, FailedRecord.serializer())

    @Synchronized
    override fun saveFailed(record: FailedRecord) = write(failedFile, FailedRecord.serializer(), record)

    @Synchronized
    override fun clearFailed() {
        AtomicFiles.delete(failedFile)
    }

    @Synchronized
    override fun loadStage(): StageRecord? = read(stageFile, StageRecord.serializer())

    @Synchronized
    override fun saveStage(record: StageRecord) = write(stageFile, StageRecord.serializer(), record)

    @Synchronized
    override fun clearStage() {
        AtomicFiles.delete(stageFile)
    }

    private fun <T> read(file: File, serializer: KSerializer<T>): T? {
        val bytes = AtomicFiles.read(file) ?: return null
        return try {
            // decodeToString replaces malformed UTF-8 instead of throwing, so bad bytes surface as
            // a decode error.
            json.decodeFromString(serializer, bytes.decodeToString())
        } catch (_: SerializationException) {
            // A corrupt file is not fatal: it is logged and treated exactly like an absent record.
            log.warn("${file.name} is not readable; ignoring it")
            null
        } catch (_: IllegalArgumentException) {
            log.warn("${file.name} is not readable; ignoring it")
            null
        }
    }

    /**
     * Unlike read, nothing is caught here, so a failed encode or write reaches the caller.
     */
    private fun <T> write(file: File, serializer: KSerializer<T>, value: T) {
        AtomicFiles.write(file, json.encodeToString(serializer, value).encodeToByteArray())
    }
}
