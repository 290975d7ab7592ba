package dev.sytavex.player.agent.device

import dev.sytavex.player.agent.enroll.ApiResult
import kotlinx.serialization.json.JsonObject

interface DeviceApi {
    fun keySet(): ApiResult<JsonObject>

    /**
     * Manifests are looked up by SHA-256 digest, as blobs are.
     */
    fun manifest(sha256: String): ApiResult<ByteArray>

    /**
     * Stream the blob from [offset], at most [maxBytes], into [sink]; [stop]
     * is asked whether to stop early.
     */
    fun blob(
        sha256: String,
        offset: Long,
        maxBytes: Long,
        sink: BlobSink,
        stop: () -> Boolean = { false },
    ): BlobResult
    /**
     * Takes no offset, so unlike blob an upload cannot resume midway.
     */
    fun upload(request: UploadRequest): ApiResult<UploadReceipt>
}
