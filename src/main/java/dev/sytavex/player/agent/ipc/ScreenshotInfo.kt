package dev.sytavex.player.agent.ipc

/** A screenshot's content type, its size in bytes and, when known, its capture state. */
data class ScreenshotInfo(
    val contentType: String,
    val bytes: Long,
    val captureState: String?,
)
