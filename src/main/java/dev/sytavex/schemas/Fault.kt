package dev.sytavex.schemas

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// Fault report raised for a screen; `package`, `detail`, `replay` and `captureRef` are optional context.
@Serializable
data class Fault(
    val type: String = "fault",
    val id: String,
    val screenId: String,
    val at: String,
    val kind: String,
    val `package`: Package? = null,
    val detail: JsonObject? = null,
    val replay: Replay? = null,
    val captureRef: String? = null,
) {
    /**
     * Both id and version are required whenever a package object is present under the JSON key
     * "package".
     */
    @Serializable
    data class Package(val id: String, val version: String)

    /**
     * Optional on Fault, but when present it must carry a sessionId.
     */
    @Serializable
    data class Replay(val sessionId: String)
}
