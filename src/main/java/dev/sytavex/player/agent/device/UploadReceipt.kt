/*
 * Holds the id, size and sha256 that DeviceApi.upload returns.
 */
package dev.sytavex.player.agent.device

data class UploadReceipt(
    val id: String,
    val size: Long,
    val sha256: String,
)
