package dev.sytavex.player.agent.state

import java.io.IOException

/**
 * Durable state -- the Agent's memory across restarts: the desired envelope, the applied record, the staging
 * record, the failure record, and the per-Screen high-water mark. The Agent depends on this INTERFACE; the
 * storage behind it belongs to the implementation.
 */
interface StateStore {
    /**
     * Null when no desired envelope is stored.
     */
    fun loadDesired(): ByteArray?
    fun saveDesired(envelope: ByteArray)
    fun clearDesired()
    fun loadApplied(): AppliedRecord?
    /** Durably persist the applied record. Throws when it cannot be persisted rather than swallowing the failure. */
    @Throws(IOException::class)
    fun saveApplied(record: AppliedRecord)
    fun loadStage(): StageRecord?
    /** Like [saveApplied]: a failure to persist throws. */
    @Throws(IOException::class)
    fun saveStage(record: StageRecord)
    fun clearStage()
    fun highWater(screenId: String): Long
    fun saveHighWater(screenId: String, version: Long)
    /** Content binding: the hash of the last applied payload at this version (null = never recorded). */
    fun highWaterPayload(screenId: String): String? = null
    /**
     * The default keeps only the version and discards the payload hash. An implementation that
     * overrides only this default therefore leaves [highWaterPayload] returning null, so no
     * content binding is recorded.
     */
    fun saveHighWater(screenId: String, version: Long, payloadSha256: String) = saveHighWater(screenId, version)
    /** The pending failure record, or null when none. */
    fun loadFailed(): FailedRecord?
    /** Like [saveStage]: a failure to persist throws. */
    @Throws(IOException::class)
    fun saveFailed(record: FailedRecord)
    /**
     * Unlike the save calls, the clear calls declare no IOException.
     */
    fun clearFailed()
}
