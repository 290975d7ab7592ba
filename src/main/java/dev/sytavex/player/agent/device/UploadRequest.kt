package dev.sytavex.player.agent.device

import java.io.File

/** One upload unit: [file] with its content type and kind. */
class UploadRequest(
    val id: String,
    val file: File,
    val contentType: String,
    val kind: UploadKind,
    val commandId: String? = null,
    val faultId: String? = null,
)
